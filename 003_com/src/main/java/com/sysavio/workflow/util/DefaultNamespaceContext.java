/*
 * Holds a mutable prefix-to-URI table behind the NamespaceContext lookups. The constructor seeds
 * the reserved xml and xmlns bindings and binds the empty prefix. setNamespace and removePrefix
 * edit the table but refuse to touch the reserved bindings, and the three lookup methods only read
 * it. The backing HashMap is unsynchronized, so concurrent edits and lookups need outside
 * coordination.
 */
package com.sysavio.workflow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class DefaultNamespaceContext implements NamespaceContext {

    /**
     * Keyed by prefix, so each prefix has at most one URI, while one URI may appear under several
     * prefixes.
     */
    Map<String, String> namespaceMap = new HashMap<String, String>();

    public DefaultNamespaceContext() {
        namespaceMap
                .put("xml", "http://www.w3.org/XML/1998/namespace");

        namespaceMap.put("xmlns",
                "http://www.w3.org/2000/xmlns/");

        // Binding the empty prefix from the start means it always has an entry, and removePrefix
        // restores this entry rather than deleting it.
        namespaceMap.put("", "");
    }

    public void setNamespace(String prefix, String namespaceURI) {
        if (prefix == null) {
            throw new IllegalArgumentException(
                    "The namespace prefix cannot be null.");
        }

        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    "The namespace URI cannot be null.");
        }

        // Reserved prefixes are rejected even when the URI matches their fixed binding.
        if (prefix.equals("xml") || prefix.equals("xmlns")) {
            String msg = "The namespace prefix: " + prefix
                    + " is reserved and cannot be used.";
            throw new IllegalArgumentException(msg);
        }

        // Reserved URIs cannot be bound to another prefix, so getPrefix for them finds only xml or
        // xmlns.
        if (namespaceURI
                .equals("http://www.w3.org/XML/1998/namespace")
                || namespaceURI.equals(
                "http://www.w3.org/2000/xmlns/")) {
            String msg = "The namespace URI: " + namespaceURI
                    + " is reserved and cannot be used.";
            throw new IllegalArgumentException(msg);
        }

        // An existing binding for the prefix is replaced without warning.
        namespaceMap.put(prefix, namespaceURI);
    }

    public void removePrefix(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException(
                    "The namespace prefix cannot be null.");
        }

        if (prefix.equals("xml") || prefix.equals("xmlns")) {
            String msg = "The namespace prefix: " + prefix
                    + " is reserved and cannot be removed.";
            throw new IllegalArgumentException(msg);
        }

        // Removing the empty prefix rebinds it instead of deleting the key.
        if (prefix.equals("")) {
            namespaceMap.put("", "");
        } else {
            // Removing a prefix that was never bound changes nothing.
            namespaceMap.remove(prefix);
        }
    }

    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            String msg = "The namespace prefix cannot be null.";
            throw new IllegalArgumentException(msg);
        }
        String nsURI = namespaceMap.get(prefix);
        // An unbound prefix yields an empty string rather than null.
        if (nsURI == null) {
            nsURI = "";
        }
        return nsURI;
    }

    public String getPrefix(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    "The namespace URI cannot be null.");
        }

        String prefix = null;
        String nsPrefix, nsURI;
        // When several prefixes share the URI, HashMap iteration order picks the one returned
        // rather than insertion order, and null means no prefix is bound.
        for (Iterator it = namespaceMap.keySet().iterator(); it.hasNext();) {
            nsPrefix = (String) it.next();
            nsURI = namespaceMap.get(nsPrefix);
            if (namespaceURI.equals(nsURI)) {
                prefix = nsPrefix;
                break;
            }
        }

        return prefix;
    }

    public Iterator getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    "The namespace URI cannot be null.");
        }

        // Every matching prefix goes into a new list, so later map edits do not affect the
        // returned iterator, and an unbound URI gives an empty iterator.
        List prefixList = new ArrayList();
        String nsPrefix, nsURI;
        for (Iterator it = namespaceMap.keySet().iterator(); it.hasNext();) {
            nsPrefix = (String) it.next();
            nsURI = namespaceMap.get(nsPrefix);
            if (namespaceURI.equals(nsURI)) {
                prefixList.add(nsPrefix);
            }
        }

        return prefixList.iterator();
    }
}
