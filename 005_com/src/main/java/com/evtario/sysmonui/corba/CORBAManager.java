/*
 * Walks the CORBA naming service depth-first from the root context and renders it as a DOM
 * document for display. getContextXML resets the visited-context table, creates a NameService root
 * element and hands it to list. list appends a Context element for each sub-context and recurses
 * into it, and an Object element for each object binding holding its Name, an up/down Status from
 * a liveness check, and the IPAddress from getAddress. The m_contexts table is shared across that
 * recursion, so a context reached twice is only expanded once. With debug logging on, the finished
 * tree is also written to a file, and the caller receives it as a DOMSource.
 */
package com.evtario.sysmonui.corba;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.OrbManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.logger.NullLogger;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jacorb.orb.ParsedIOR;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.ETF.Profile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CORBAManager {

    private static final Log n2bbLog = LogFactory.getLog(CORBAManager.class);

    /**
     * Visited set for the walk: keys are stringified object references of contexts already listed
     * and values are unused; it is cleared at the start of each getContextXML.
     */
    final Hashtable<String,String> m_contexts = new Hashtable<String,String>();
    /**
     * Shared by every printDOMTree call to create its Transformer.
     */
    private final TransformerFactory factory = TransformerFactory.newInstance();


    private String getAddress(org.omg.CORBA.Object obj) {

        n2bbLog.debug("enter (JacORB)");
        try {
            String objStr = OrbManager.getInstance().getORB().object_to_string(obj);

            ParsedIOR pi = new ParsedIOR(objStr, OrbManager.getInstance().getORB(), new NullLogger());

            Profile prof = (Profile)pi.getProfiles().iterator().next();
            String profStr = prof.toString();
            String[] params = profStr.split(":");

            return InetAddress.getByName(params[0]).getHostAddress() + ":" + params[1];

        }
        catch(Exception e) {
            n2bbLog.error("failed to retrieve ip and port - message... " + e.getMessage(), e);
        }
        return "could not resolve";

    }

    public Source getContextXML() throws N2bbException {

        n2bbLog.debug("enter");

        try {
            // Without this, marks left from an earlier call on the same instance would make list
            // skip those contexts and produce an empty tree.
            m_contexts.clear();
            Document document = null;
            Element root = null;
            n2bbLog.debug("setting up DOM tree");
            try {

                DocumentBuilderFactory domFactory = DocumentBuilderFactory
                            .newInstance();
                DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
                document = domBuilder.newDocument();
                root = document.createElement("NameService");
                // Newline text nodes here and in list keep the printed XML readable; they carry no
                // data.
                root.appendChild(document.createTextNode("\n"));
                document.appendChild(root);
            }
            catch (ParserConfigurationException e) {
                throw new N2bbException("error.parser.initParser", e);
            }
            catch (Exception e) {
                throw new N2bbException("error.parser.initParser", e);
            }

            // Start traversing name space from the root
            try {
                // Exceptions from list that are already N2bbException keep their own key; anything
                // else is wrapped as a binding-list build error.
                list(OrbManager.getInstance().getNamingContextExt(), root, document);
            }
            catch(N2bbException e) {
                throw e;
            }
            catch(Exception e) {
                throw new N2bbException("error.corbaManager.buildBindingList", e);
            }

            // Writing the file only happens with debug on, and its failures are logged, not
            // thrown.
            if( n2bbLog.isDebugEnabled() == true )
                printXML(document);

            DOMSource domSource = new DOMSource(document);
            n2bbLog.debug("domSource created... " + domSource);

            Source source = domSource;
            n2bbLog.debug("source created... " + source);

            return source;
        }
        catch(N2bbException e) {
            throw e;
        }
        catch(Exception e) {
            throw new N2bbException("error.other", e);
        }

    }

    /**
     * Keys on the ORB's string form of the reference, so the same context reached under two names
     * counts once.
     */
    private void mark(NamingContextExt nc) {
        m_contexts.put(OrbManager.getInstance().getORB().object_to_string(nc), "");
    }

    private boolean isMarked(NamingContextExt nc) {
        return m_contexts.containsKey(OrbManager.getInstance().getORB().object_to_string(nc));
    }

    /**
     * Depth-first walk that appends one element per binding under parent. A context that cannot be
     * listed throws; any other failure is logged and swallowed, so one bad binding is skipped.
     */
    private void list(NamingContextExt nameCxt, Node parent, Document document) throws N2bbException {
        n2bbLog.debug("enter");
        try {

            // if we've already seen the context do not traverse it
            if( isMarked(nameCxt) == true ) return;

            // Marking before recursing makes a cycle of contexts bound inside each other end
            // instead of recursing forever.
            mark(nameCxt);

            org.omg.CosNaming.BindingListHolder  bl = new org.omg.CosNaming.BindingListHolder(new Binding[0]);
            org.omg.CosNaming.BindingIteratorHolder bi = new org.omg.CosNaming.BindingIteratorHolder();
            org.omg.CosNaming.BindingHolder bh = new org.omg.CosNaming.BindingHolder();

            try {
                // Asking for zero bindings up front leaves bl empty, so every binding is delivered
                // through the iterator in bi.
                nameCxt.list(0, bl, bi);
            }
            catch(Exception e) {
                n2bbLog.error("failed to list bindings - message... " + e.getMessage(), e);
                // This is the only failure list rethrows. A nested call's throw is caught by the
                // parent loop, which just skips that sub-tree, so only a failure to list the root
                // context reaches getContextXML.
                throw new N2bbException("error.corbaManager.buildBindingList", e);
            }

            // A null iterator means there are no bindings to walk, and the parent element gets no
            // children.
            if (bi.value == null) {
                return;
            }

            while (bi.value.next_one(bh)) {

                String stringName = null;
                try {
                    // The root context converts the binding name to its string form, e.g. a
                    // component with id "Svc" and kind "kind" becomes "Svc.kind".
                    stringName = OrbManager.getInstance().getNamingContextExt().to_string(bh.value.binding_name);
                }
                catch( Exception e ) {
                    n2bbLog.error("failed to retreive the name of a binding - message... " + e.getMessage(), e);
                    n2bbLog.error("  skipping this binding");
                    continue;
                }

                parent.appendChild(document.createTextNode("\n"));

                // A context binding becomes a Context element holding its Name followed by its
                // nested bindings; any other binding type is treated as an object.
                if( bh.value.binding_type.value() == BindingType._ncontext ) {

                    Element child = document.createElement("Context");
                    child.appendChild(document.createTextNode("\n"));
                    Element nameObject = document.createElement("Name");
                    nameObject.appendChild(document.createTextNode(stringName));
                    child.appendChild(nameObject);
                    parent.appendChild(child);

                    // Call recursively with this child
                    NamingContextExt subCxt = null;

                    try {
                        // stringName is parsed back into components and resolved against the
                        // current context, then narrowed so it can be listed recursively.
                        NameComponent[] nc = OrbManager.getInstance().getNamingContextExt().to_name(stringName);
                        subCxt = NamingContextExtHelper.narrow(nameCxt.resolve(nc));
                    }
                    catch(Exception e) {
                        n2bbLog.error("failed to retreive a binding by name - message... " + e.getMessage(), e);
                        n2bbLog.error("  skipping this binding... " + stringName);
                        continue;
                    }

                    try {
                        // The child element was already appended, so a failed recursion leaves an
                        // empty Context element in the tree.
                        list(subCxt, child, document);
                    }
                    catch(Exception e) {
                        n2bbLog.error("failed to build sub binding list for this binding - message... " + e.getMessage(), e);
                        n2bbLog.error("  skipping the sub bindings of this binding... " + stringName);
                        continue;
                    }
                }
                else {

                    Element child = document.createElement("Object");
                    child.appendChild(document.createTextNode("\n"));
                    Element nameObject = document.createElement("Name");
                    nameObject.appendChild(document.createTextNode(stringName));
                    child.appendChild(nameObject);

                    Element statusObject = document.createElement("Status");
                    Element addrObject = document.createElement("IPAddress");
                    try {
                        // _non_existent asks whether the referenced object still exists; a failure
                        // to resolve or reach it marks it down and leaves IPAddress empty.
                        org.omg.CORBA.Object obj = nameCxt.resolve_str(stringName);
                        n2bbLog.debug("object name resolved... " + stringName);
                        if( obj._non_existent() == true ) {
                            statusObject.appendChild(document.createTextNode("down"));
                            n2bbLog.debug("  " + stringName + " is down");
                        }
                        else {
                            statusObject.appendChild(document.createTextNode("up"));
                            n2bbLog.debug("  " + stringName + " is up");
                        }
                        addrObject.appendChild(document.createTextNode(getAddress(obj)));
                    }
                    catch( Exception e ) {
                        statusObject.appendChild(document.createTextNode("down"));
                        n2bbLog.error("failed to resolve object - message... " + e.getMessage(), e);
                        n2bbLog.error("  object name... " + stringName);
                    }


                    // Status and IPAddress are appended even when empty, so each Object element
                    // has the same three children.
                    child.appendChild(statusObject);
                    child.appendChild(addrObject);
                    parent.appendChild(child);
                }
            }
            // The iterator is released only after a full walk; an exception before this point
            // skips the release for this call.
            bi.value.destroy();
        }
        catch(N2bbException e) {
            throw e;
        }
        catch(Exception e) {
            // Other failures end this context's walk with only a log entry, keeping whatever
            // elements were already appended.
            n2bbLog.error(e.getMessage(), e);
        }

    }

    private void printXML(Document doc) {
        try {
            // A relative path, so the file lands in the process's working directory and is
            // overwritten on each debug run.
            File outFile = new File("nameService.xml");
            FileOutputStream fos = new FileOutputStream(outFile);
            DataOutputStream dos = new DataOutputStream(fos);
            PrintStream ps = new PrintStream(dos);
            Node root = (Node)doc;
            printDOMTree(root, ps);
            // Closing the PrintStream also closes the file streams it wraps.
            ps.close();
        }
        catch( Exception e  ) {
            n2bbLog.error(e.getMessage(), e);
        }
    }

    private void printDOMTree(Node node, PrintStream ps) {

        try {

            // A new Transformer is created on each call; the output is indented UTF-8 written
            // straight to the given stream.
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(node), new StreamResult(ps));
        }
        catch(Exception e) {
            n2bbLog.error(e.getMessage(), e);
        }

    }
}
