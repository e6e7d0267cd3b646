/*
 * Post-edits the XML that the inherited template step produces for CMS requests, using XPath
 * expressions and match values read from a cmshandler resource bundle. In process, when the source
 * message's content type equals one of three configured values, the destination's house and
 * broadcast material id elements are removed. Each source material then fills its own per-target
 * Value parameters instead. In postProcess, empty material id elements are pruned first, then
 * material elements left holding only text. Both methods parse the payload into a DOM, edit it in
 * place and write the result back into the HTTPPayload they return.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.adaptor.handler.HandlerException;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.adaptor.handler.XMLTemplateHandler;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Custom handler for processing of CMS interactions within adaptors
 *
 */

public class CMSHandler extends XMLTemplateHandler implements IHandler {

    private static final Logger logger = Logger.getLogger(CMSHandler.class);

    /**
     * Resolves to a cmshandler properties bundle in this class's own package, which supplies the
     * XPaths and content-type values looked up by key below.
     */
    private static final String BUNDLE_NAME =
            CMSHandler.class.getPackage().getName() + ".cmshandler";

    /**
     * These are bundle keys, not the content types themselves; process compares the bundle values
     * with the type read from the source.
     */
    private static final String CONTENT_TYPE_TRAILER = "CONTENT_TYPE_TRAILER";
    private static final String CONTENT_TYPE_MOVIE = "CONTENT_TYPE_MOVIE";
    private static final String CONTENT_TYPE_CLIP = "CONTENT_TYPE_CLIP";

    private ResourceBundle bundle;

    public CMSHandler() {
        super();
        this.bundle =
                ResourceBundle.getBundle(BUNDLE_NAME);
    }

    /**
     * Construct a Handler with an associated configuration
     * @param conf IHandlerConfiguration 
     */
    public CMSHandler(IHandlerConfiguration conf) {
        super(conf);

        // Loading through the configuration's class loader lets the bundle be found wherever that
        // loader can see it; the no-argument constructor uses the default lookup instead.
        ClassLoader loader = conf.getClassLoader();
        this.bundle =
                ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), loader);
    }

    /**
     * Process message to be submitted to CMS
     */
    public IMessage process(IMessage message)
            throws HandlerException {
        // The superclass output is the destination document, while the original payload is the
        // source that material ids are read from; both casts require an HTTPMessage carrying an
        // HTTPPayload.
        HTTPMessage ret = (HTTPMessage) super.process(message);
        HTTPPayload payload = (HTTPPayload) ret.getPayload();
        String input = message.getPayload().getContent();
        String output = payload.getContent();

        Document source = this.getDOMDocumentFromString(input);
        Document destination = this.getDOMDocumentFromString(output);
        String type = this.getContentType(source);

        // Any other content type leaves the template output as it is, and the payload is not
        // re-serialized.
        if (bundle.getString(CONTENT_TYPE_TRAILER).equals(type) ||
                bundle.getString(CONTENT_TYPE_MOVIE).equals(type) ||
                bundle.getString(CONTENT_TYPE_CLIP).equals(type)) {
            // delete the house and broadcast ids, they are replaced
            // below with the ids of each material
            Element e = this.getElement(destination,
                                        bundle.getString("WPCL_HOUSE_MATERIAL_ID_XPATH"));
            // getElement returns a single node, so only the first match of each XPath is removed.
            e.getParentNode().removeChild(e);
            e = this.getElement(destination,
                                bundle.getString("WPCL_BROADCAST_MATERIAL_ID_XPATH"));
            e.getParentNode().removeChild(e);

            // re-route the material ids to their targets
            NodeList materials = getMaterials(source);
            // loop through the elements
            for (int i = 0; i < materials.getLength(); i++) {
                // Each material writes into parameters keyed by its own target, so two materials
                // with the same target overwrite each other, and a later non-empty id replaces an
                // earlier one.
                transformMaterial(materials.item(i), destination);
            }

            output = getXMLFromDocument(destination);
            payload.setContent(output);
        }

        return ret;
    }

    public IMessage postProcess(IMessage message)
            throws HandlerException {
        HTTPMessage ret = (HTTPMessage) super.postProcess(message);
        HTTPPayload payload = (HTTPPayload) ret.getPayload();
        String output = payload.getContent();

        Document destination = this.getDOMDocumentFromString(output);
        this.removeEmptyElements(destination);
        output = getXMLFromDocument(destination);
        payload.setContent(output);
        return ret;
    }

    /**
     * Order matters: a material holding only an empty id element and whitespace survives the
     * material pass unless the id was removed first, because only whitespace Text nodes must
     * remain for it to qualify.
     */
    private void removeEmptyElements(Document source)
            throws HandlerException {
        String path = bundle.getString("HOUSE_MATERIAL_ID_XPATH");

        this.removeEmptyMaterialIdElements(source, path);

        path = bundle.getString("BROADCAST_MATERIAL_ID_XPATH");

        this.removeEmptyMaterialIdElements(source, path);

        path = bundle.getString("MATERIAL_XPATH");

        this.removeEmptyMaterialElements(source, path);
    }

    /**
     * A node counts as empty when every child is a Text node, so text-only content is removed, and
     * so is a node with no children, since the inner loop never runs and remove stays true.
     */
    private void removeEmptyMaterialElements(Document source, String path)
            throws HandlerException {
        XPath xpath =
                XPathFactory.newInstance().newXPath();

        try {
            NodeList nodes =
                    (NodeList) xpath.evaluate(path, source, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                int count = node.getChildNodes().getLength();
                boolean remove = true;

                for (int j = 0; j < count; j++) {
                    Node child = node.getChildNodes().item(j);

                    remove = remove && child instanceof Text;
                }

                if (remove) {
                    // remove the whole Material element
                    Node parent = node.getParentNode();

                    parent.removeChild(node);
                }
            }
        } catch (Exception e) {
            throw new HandlerException(e);
        }
    }

    /**
     * Stricter than the material pass: only nodes with no children at all go, so an id element
     * holding whitespace or a value stays.
     */
    private void removeEmptyMaterialIdElements(Document source, String path)
            throws HandlerException {
        XPath xpath =
                XPathFactory.newInstance().newXPath();

        try {
            NodeList nodes =
                    (NodeList) xpath.evaluate(path, source, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                if (!node.hasChildNodes()) {
                    // remove the node
                    Node parent = node.getParentNode();

                    parent.removeChild(node);
                }
            }
        } catch (Exception e) {
            throw new HandlerException(e);
        }
    }

    /**
     * String-valued XPath evaluation yields the text of the first matching node, or an empty
     * string when nothing matches.
     */
    private String getContentType(Node source)
            throws HandlerException {
        XPath xpath =
                XPathFactory.newInstance().newXPath();
        String type = null;
        String path = bundle.getString("CONTENT_TYPE_XPATH");

        try {
            type = xpath.evaluate(path, source);
        } catch (Exception e) {
            throw new HandlerException(e);
        }

        return type;
    }

    private NodeList getMaterials(Document source)
            throws HandlerException {
        XPath xpath =
                XPathFactory.newInstance().newXPath();
        NodeList nodes = null;
        String path = bundle.getString("MATERIAL_XPATH");

        try {
            nodes = (NodeList) xpath.evaluate(path, source, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new HandlerException(e);
        }

        return nodes;
    }

    /**
     * For a material whose target is 2, the Value under Parameter target2 becomes "true". Its
     * non-empty house and broadcast ids go into houseMaterialId2 and broadcastMaterialId2, while
     * an empty id leaves its parameter as the template set it.
     */
    private void transformMaterial(Node node, Document destination)
            throws HandlerException {
        XPath xpath =
                XPathFactory.newInstance().newXPath();

        try {
            String target = xpath.evaluate(bundle.getString("TARGET_XPATH"), node);

            // The catch below also receives this exception and wraps it in a second
            // HandlerException.
            if (target == null || target.length() == 0) {
                throw new HandlerException("No target specified");
            }

            logger.debug("Target " + target);

            Element e = this.getElement(destination,
                                        "//Parameter[@Name='target" + target + "']/Value");

            e.setTextContent(Boolean.TRUE.toString());

            String house =
                    xpath.evaluate(bundle.getString("HOUSE_MATERIAL_ID"), node);

            if (house.length() > 0) {
                logger.debug("House " + house);
                e = this.getElement(destination,
                                    "//Parameter[@Name='houseMaterialId" + target +
                                    "']/Value");

                if (e != null) {
                    e.setTextContent(house);
                }
            }

            String broadcast =
                    xpath.evaluate(bundle.getString("BROADCAST_MATERIAL_ID"), node);

            if (broadcast.length() > 0) {
                logger.debug("Broadcast " + broadcast);
                e = this.getElement(destination,
                                    "//Parameter[@Name='broadcastMaterialId" + target +
                                    "']/Value");

                if (e != null) {
                    e.setTextContent(broadcast);
                }
            }
        } catch (Exception e) {
            throw new HandlerException(e);
        }
    }

    /**
     * XPathConstants.NODE gives the first match in document order, or null when nothing matches; a
     * match that is not an Element fails the cast and surfaces as a HandlerException.
     */
    private Element getElement(Node node, String name)
            throws HandlerException {
        XPath xpath =
                XPathFactory.newInstance().newXPath();
        Element element = null;

        try {
            element =
                    (Element) xpath.evaluate(name, node, XPathConstants.NODE);
        } catch (Exception e) {
            throw new HandlerException(e);
        }

        return element;
    }
}
