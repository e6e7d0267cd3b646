/*
 * Gives XPath the prefix-to-namespace mappings declared on the document's root element, so
 * prefixes can be used as they are written in the file. Declarations that appear only on deeper
 * elements are not seen.
 */
package com.sysavio.workflow.device.generic.metadata;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

/**
 * Resolves the prefixes of an XPath expression with the namespaces that the metadata document
 * itself declares.
 */
public class NamespaceResolver implements NamespaceContext {

    private final Document document;

    public NamespaceResolver(Document document) {
        this.document = document;
    }

    public String getNamespaceURI(String prefix) {
        // The xml prefix is bound by the namespaces rules and needs no declaration in the file.
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        // The empty prefix means the default namespace, which lookupNamespaceURI requests with
        // null. An undeclared prefix yields NULL_NS_URI instead of null.
        String uri = document.getDocumentElement().lookupNamespaceURI(
            XMLConstants.DEFAULT_NS_PREFIX.equals(prefix) ? null : prefix);
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceURI) {
        // Returns null when the root has no prefix bound to this URI, and getPrefixes then returns
        // an empty iterator.
        return document.getDocumentElement().lookupPrefix(namespaceURI);
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
        String prefix = getPrefix(namespaceURI);
        return prefix != null ? Collections.singletonList(prefix).iterator() : Collections.<String>emptyIterator();
    }
}
