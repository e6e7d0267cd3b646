package com.sysavio.workflow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves XML namespace prefixes to URIs and back from one mutable prefix-to-URI map, for any API
 * that takes a NamespaceContext, such as XPath. The constructor binds the xml and xmlns prefixes
 * and maps the default prefix to no namespace. setNamespace and removePrefix change the map, but
 * they refuse to rebind or drop the two reserved prefixes or to bind any prefix to their reserved
 * URIs, so those entries keep their constructor values. The three interface methods read the same
 * map.
 */
public class DefaultNamespaceContext implements NamespaceContext
{
  
  /**
   * Keyed by prefix, so each prefix has one URI while a URI may have several prefixes; the reverse
   * lookups scan all entries.
   */
  Map<String, String> namespaceMap = new HashMap<String, String>();


  public DefaultNamespaceContext() 
  {
    //add the reserved prefixes and support for un-prefixed namespaces
    namespaceMap.put( XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
    namespaceMap.put( XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI );
    // Un-prefixed names resolve to no namespace until setNamespace binds the default prefix to a
    // real URI.
    namespaceMap.put( XMLConstants.DEFAULT_NS_PREFIX, XMLConstants.NULL_NS_URI );
    return;
  }


  public void setNamespace( String prefix, String namespaceURI )
  {
    if( prefix == null )
    {
      throw new IllegalArgumentException( "The namespace prefix cannot be null." );
    }

    if( namespaceURI == null )
    {
      throw new IllegalArgumentException( "The namespace URI cannot be null." );
    }
    
    if( prefix.equals( XMLConstants.XML_NS_PREFIX ) || prefix.equals( XMLConstants.XMLNS_ATTRIBUTE ))
    {
      String msg = "The namespace prefix: " + prefix + " is reserved and cannot be used.";
      throw new IllegalArgumentException( msg );
    }
    
    if( namespaceURI.equals( XMLConstants.XML_NS_URI ) || namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI))
    {
      String msg = "The namespace URI: " + namespaceURI + " is reserved and cannot be used.";
      throw new IllegalArgumentException( msg );
    }
    
    // Replaces any earlier binding for the same prefix; binding the default prefix sets a default
    // namespace.
    namespaceMap.put( prefix, namespaceURI );
    
    return;
  }
  
  
  public void removePrefix( String prefix )
  {
    if( prefix == null )
    {
      throw new IllegalArgumentException( "The namespace prefix cannot be null." );
    }

    if( prefix.equals( XMLConstants.XML_NS_PREFIX ) || prefix.equals( XMLConstants.XMLNS_ATTRIBUTE ))
    {
      String msg = "The namespace prefix: " + prefix + " is reserved and cannot be removed.";
      throw new IllegalArgumentException( msg );
    }
    
    // The default prefix is reset to no namespace rather than deleted, which keeps the
    // constructor's binding in place; removing an unbound prefix changes nothing.
    if( prefix.equals( XMLConstants.DEFAULT_NS_PREFIX ))
    {
      namespaceMap.put( XMLConstants.DEFAULT_NS_PREFIX, XMLConstants.NULL_NS_URI );
    }
    else
    {
      namespaceMap.remove( prefix );
    }
    
    return;
  }
  
  
  @Override
  public String getNamespaceURI( String prefix )
  {
    if( prefix == null )
    {
      String msg = "The namespace prefix cannot be null.";
      throw new IllegalArgumentException( msg );
    }

    String nsURI = namespaceMap.get( prefix );
    
    // An unbound prefix resolves to NULL_NS_URI rather than null, as the NamespaceContext contract
    // requires.
    if( nsURI == null )
    {
      nsURI = XMLConstants.NULL_NS_URI;
    }
    
    return nsURI;
  }



  @Override
  public String getPrefix( String namespaceURI )
  {
    if( namespaceURI == null )
    {
      throw new IllegalArgumentException( "The namespace URI cannot be null." );
    }
    
    String prefix = null;
    
    
    // HashMap order is unspecified, so when several prefixes share a URI any one of them may be
    // returned; the result is null when none is bound. Asking for NULL_NS_URI returns the default
    // prefix unless another prefix maps to it as well.
    for( String nsPrefix : namespaceMap.keySet() )
    {
      String nsURI = namespaceMap.get( nsPrefix );
      
      if( namespaceURI.equals( nsURI ))
      {
        prefix = nsPrefix;
        break;
      }
    }
    
    return prefix;
  }


  @Override
  public Iterator getPrefixes( String namespaceURI )
  {
    if( namespaceURI == null )
    {
      throw new IllegalArgumentException( "The namespace URI cannot be null." );
    }

    List<String> prefixList = new ArrayList<String>();
    
    for( String nsPrefix : namespaceMap.keySet() )
    {
      String nsURI = namespaceMap.get( nsPrefix );
      
      if( namespaceURI.equals( nsURI ))
      {
        prefixList.add( nsPrefix );
      }
    }
    
    // The prefixes are copied into a new list, so later map changes do not affect an iterator
    // already handed out.
    return prefixList.iterator();
  }

}
