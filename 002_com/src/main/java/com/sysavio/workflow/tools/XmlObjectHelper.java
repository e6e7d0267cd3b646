package com.sysavio.workflow.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps JAXB objects in a local XML file, e.g. the workorders of ~/.prepack/<server>/workorders.xml
 * under their parent element &lt;workorders&gt;, and finds them again by XPath.
 */
public final class XmlObjectHelper {

	private static final Logger logger = Logger.getLogger(XmlObjectHelper.class);

	private XmlObjectHelper() {
	}

	/**
	 * Writes the object into the file: the element that its own query finds is replaced, else the
	 * object is added under the element of the parent query. A missing file is created with the
	 * parent element as its root.
	 */
	public static boolean saveObject(String filePath, XMLObject xmlObject) {
		try {
			File file = new File(filePath);
			DocumentBuilder builder = newBuilder();
			Document doc;
			if (file.exists()) {
				doc = builder.parse(file);
			} else {
				doc = builder.newDocument();
				doc.appendChild(doc.createElement(xmlObject.getParentElemName()));
			}
			Document objectDoc = builder.newDocument();
			Object object = xmlObject.getObject();
			Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
			marshaller.marshal(object, objectDoc);
			Node newNode = doc.importNode(objectDoc.getDocumentElement(), true);

			XPath xpath = XPathFactory.newInstance().newXPath();
			Node existing = (Node) xpath.evaluate(xmlObject.getMyQuery(), doc, XPathConstants.NODE);
			if (existing != null) {
				existing.getParentNode().replaceChild(newNode, existing);
			} else {
				Node parent = (Node) xpath.evaluate(xmlObject.getParentQuery(), doc, XPathConstants.NODE);
				if (parent == null) {
					logger.error("No element " + xmlObject.getParentQuery() + " in " + filePath);
					return false;
				}
				parent.appendChild(newNode);
			}
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			try (OutputStream out = new FileOutputStream(file)) {
				transformer.transform(new DOMSource(doc), new StreamResult(out));
			}
			return true;
		} catch (Exception e) {
			logger.error("Failed to save object to " + filePath, e);
			return false;
		}
	}

	/**
	 * True when the file exists and the query finds at least one element in it.
	 */
	public static boolean isObjectExists(String filePath, String query) {
		return !findNodes(filePath, query).isEmpty();
	}

	/**
	 * The objects of the elements that the query finds in the file, read back as the given class;
	 * an empty list when the file is missing or nothing matches.
	 */
	public static <T> List<T> queryObjects(String filePath, String query, Class<T> clazz) {
		List<T> objects = new ArrayList<T>();
		List<Node> nodes = findNodes(filePath, query);
		if (nodes.isEmpty()) {
			return objects;
		}
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
			for (Node node : nodes) {
				objects.add(unmarshaller.unmarshal(node, clazz).getValue());
			}
		} catch (Exception e) {
			logger.error("Failed to read " + clazz.getSimpleName() + " objects from " + filePath, e);
		}
		return objects;
	}

	private static List<Node> findNodes(String filePath, String query) {
		List<Node> nodes = new ArrayList<Node>();
		File file = new File(filePath);
		if (!file.exists() || query == null || query.isEmpty()) {
			return nodes;
		}
		try {
			Document doc = newBuilder().parse(file);
			NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(query, doc, XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				nodes.add(list.item(i));
			}
		} catch (Exception e) {
			logger.error("Failed to query " + query + " in " + filePath, e);
		}
		return nodes;
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}
}
