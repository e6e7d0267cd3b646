/*
 * Parses a metadata file at a path into a DOM, and writes a DOM back over a path, carrying the
 * DOCTYPE's system and public ids into the output. Each call builds its own factory or
 * transformer, so instances hold no state.
 */
package com.sysavio.workflow.device.generic.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes the metadata files of a package: parsed namespace-aware, with no external DTD
 * or entity loaded, and written back in place.
 */
public class DocumentUtility {

    /**
     * Instances come only from newInstance.
     */
    private DocumentUtility() {
    }

    public static DocumentUtility newInstance() {
        return new DocumentUtility();
    }

    public Document getDocument(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // External DTDs and external entities are not loaded, so a DOCTYPE stays a declaration and
        // what it names is not fetched. setFeature throws ParserConfigurationException if the
        // parser lacks one of these features.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new File(path));
    }

    public void writeDocument(Document document, String path) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // An identity transform does not write a DOCTYPE from a DOMSource on its own, so both ids
        // are copied in as output properties; a document without a DOCTYPE is written without one.
        if (document.getDoctype() != null) {
            if (document.getDoctype().getSystemId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
            }
            if (document.getDoctype().getPublicId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, document.getDoctype().getPublicId());
            }
        }
        // FileOutputStream replaces the file's contents, and the stream is closed even when
        // transform throws.
        try (OutputStream out = new FileOutputStream(path)) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
    }
}
