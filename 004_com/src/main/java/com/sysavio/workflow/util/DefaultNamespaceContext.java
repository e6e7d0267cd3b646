package com.sysavio.workflow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

/**
 * NamespaceContext implementation which allows for the prefixing of
 * Namespace URIs with customized aliases.
 * 
 * <p>By default, this class assumes the following Namespace prefixes
 * (as specified by <a target="_blank" href="http://www.w3.org/TR/REC-xml-names/">
 * Namespaces in XML</a>) are never changed and will throw an IllegalArgumentException
 * if attempt is made to do so (non-"W3C approved" aliases):</p>
 * <ul><li>xml = http://www.w3.org/XML/1998/namespace</li>
 * <li>xmlns = http://www.w3.org/2000/xmlns/</li></ul>
 * 
 * <p>A blank prefixe ("") represents the default namespace, and thus it's
 * alias is mapped to the blank Namespace URI (null/empty namespace).</p>
 * 
 */
public class DefaultNamespaceContext implements NamespaceContext {

	/**
	 * The Map of Namespace prefixes to Namespace URIs.
	 */
	Map<String, String> namespaceMap = new HashMap<String, String>();
	
	/**
	 * Constructor. Automatically sets up the pre-set Namespace aliases.
	 */
	public DefaultNamespaceContext() {
		// Place the default Namespace prefixes into the map
        namespaceMap.put("xml", "http://www.w3.org/XML/1998/namespace");
        // setNamespace and removePrefix refuse to alter these reserved prefixes, so their bindings
        // are permanent.
        namespaceMap.put("xmlns", "http://www.w3.org/2000/xmlns/");
        
        // Ensure the default Namespace is always mapped to the blank Namespace URI
        namespaceMap.put("", "");
    }
	
	/**
	 * Sets the Namespace URI for the given Namespace prefix.
	 * @param prefix Namespace prefix to reference the Namespace URI with.  This parameter
	 *               cannot be null.
	 * @param namespaceURI The Namespace URI that the prefix will be mapped to.  This parameter
	 *                     cannot be null.
	 */
	public void setNamespace(String prefix, String namespaceURI) {
		if (prefix == null) {
			throw new IllegalArgumentException("The namespace prefix cannot be null.");
		}
		if (namespaceURI == null) {
			throw new IllegalArgumentException("The namespace URI cannot be null.");
		}
		// Reserved prefixes cannot be rebound.
		if ( (prefix.equals("xml")) || 
			 (prefix.equals("xmlns")) ) {
			String msg = "The namespace prefix: " + prefix + " is reserved and cannot be used.";
			throw new IllegalArgumentException(msg);
		}
		// Reserved URIs cannot be bound to other prefixes, so getPrefix for them finds only xml or
		// xmlns.
		if ( (namespaceURI.equals("http://www.w3.org/XML/1998/namespace")) || 
			 (namespaceURI.equals("http://www.w3.org/2000/xmlns/")) ) {
			String msg = "The namespace URI: " + namespaceURI + " is reserved and cannot be used.";
			throw new IllegalArgumentException(msg);
		}
		
		// An existing prefix is overwritten. A URI may be bound to several prefixes.
		namespaceMap.put(prefix, namespaceURI);
	}
	
	/**
	 * Removes the mapping for the given Namespace prefix.
	 * @param prefix Namespace prefix to remove the mapping for.
	 */
	public void removePrefix(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("The namespace prefix cannot be null.");
		}
		if ( (prefix.equals("xml")) || 
				 (prefix.equals("xmlns")) ) {
				String msg = "The namespace prefix: " + prefix + " is reserved and cannot be removed.";
				throw new IllegalArgumentException(msg);
			}
		
		// Removing "" restores the empty binding instead of deleting it, so the default namespace
		// is always present.
		if (prefix.equals("")) {
			// Ensure the default Namespace is always mapped 
        	// to the blank Namespace URI.
        	namespaceMap.put("", "");
        } else {
        	namespaceMap.remove(prefix);	
        }
	}

	/**
	 * Retrieves the Namespace URI that is associated with a Namespace prefix.
	 * In the array case, the prefix must be bound to the Namespace name that is
	 * contained in the corresponding items in the array. The results is unspeciﬁed 
	 * when a prefix is passed that is not in the binding.
	 * @param prefix Namespace prefix to retrieve a Namespace name for. This parameter
	 * 				 cannot be null.
	 * @return The Namespace name for the given prefix.  This method will return an 
	 * empty string if the prefix does not have a Namespace name mapped to it.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			String msg = "The namespace prefix cannot be null.";
			throw new IllegalArgumentException(msg);
		}
		
		String nsURI = namespaceMap.get(prefix);
		// An unbound prefix returns "", the same as the default namespace. Callers cannot tell an
		// unbound prefix from one bound to "".
		if (nsURI == null) {
			nsURI = "";
		}
		
		return nsURI;
	}

	/**
	 * Returns one of the prefixes whose Namespace name is set to the given URI.
	 * In the array case, the namespaceURI must be bound to the prefix that is 
	 * contained in the corresponding items in the array. The results is unspeciﬁed 
	 * when namespaceURI is bound to more than one prefix in the namespaceURI array.
	 * In such case, the DOM implementation is free to choose any of the prefixes 
	 * which are bound to the namespaceURI.
	 * @param namespaceURI The Namespace name for which a prefix is needed.  This parameter
	 * 					   cannot be null.
	 * @return The prefix for the given Namespace name.  This method will return null if 
	 * there is no prefix for the Namespace name.
	 */
	@Override
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("The namespace URI cannot be null.");
		}
		
		String prefix = null;
		// HashMap iteration order is unspecified. When several prefixes share a URI, which one is
		// returned can vary.
		for (String nsPrefix : namespaceMap.keySet()) {
			String nsURI = namespaceMap.get(nsPrefix);
			if (namespaceURI.equals(nsURI)) {
				prefix = nsPrefix;
				break;
			}
		}
		
		return prefix;
	}

	/**
	 * Returns an iterator of the prefixes whose Namespace name is mapped
	 * to the given Namespace URI.
	 * @param namespaceURI The Namespace name for which a prefix is needed.  This parameter
	 * 					   cannot be null.
	 * @return An iterator for the prefixes which are set to the given Namespace URI.  The
	 * returned iterator will be of String objects.  This method will return an empty Iterator
	 * if there are no prefixes for the Namespace name.
	 */
	@Override
	public Iterator getPrefixes(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("The namespace URI cannot be null.");
		}
		
		// The results are collected into a separate list, so the returned iterator does not touch
		// the map.
		List<String> prefixList = new ArrayList<String>();
		for (String nsPrefix : namespaceMap.keySet()) {
			String nsURI = namespaceMap.get(nsPrefix);
			if (namespaceURI.equals(nsURI)) {
				prefixList.add(nsPrefix);
			}
		}
		
		return prefixList.iterator();
	}

}
