/*
 * Sets up one shared CORBA ORB and resolves the root naming context from its NameService
 * reference, then uses that context to find, list and unbind naming service entries. The "orb"
 * property picks JacORB or Orbacus. Properties must be handed to setProperties before the first
 * getInstance call. After that they are ignored until destroy clears both the instance and the
 * properties. Factory lookups walk a path of "Context"-kind names ending in a "Factory"-kind name.
 * Root-level listing first finds a root binding by its first name id, then resolves every binding
 * under it. Failures are logged and rethrown as N2bbException carrying a message key.
 */
package com.evtario.util;

import com.sysavio.workflow.web.util.N2bbException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

/**
*  This class collects a number of functions, mainly
*  those based on the naming service, for initializing
*  the ORB, reading factories and, looking around for
*  random naming service entries.
*  
*/
public class OrbManager 
{
  private static Log n2bbLog = LogFactory.getLog(OrbManager.class);

  /**
   * Set by the constructor. destroyORB checks it for null before destroying it.
   */
  ORB m_orb;
  /**
   * Root naming context, narrowed to the extended interface. Every lookup, listing and unbind in
   * this class is relative to it.
   */
  NamingContextExt m_nameCtxExt;

  /**
   * Shared singleton and its configuration. They are read and changed only inside the synchronized
   * static methods.
   */
  private static OrbManager instance;
  private static Properties orbProps;


  /**
   * Builds an ORB for the chosen vendor and then resolves NameService. The ORB is created before
   * the naming lookup, because the lookup goes through it.
   */
  private OrbManager() 
    throws Exception
  {
    n2bbLog.debug("enter");

    String[] args;
    
    //  default value...
    if ( orbProps == null )
    {
      n2bbLog.warn("Orb properties not set, using defaults!");

      orbProps = new Properties();
    }
    
    String orbType = 
        orbProps.getProperty("orb", "JacORB");
      
    if ( orbType.equalsIgnoreCase("JacORB") )
    {
      String nameService = 
          orbProps.getProperty(
              "NameService", "corbaloc::NameServer:5000/NameService");
      
      String timeout1 = 
          orbProps.getProperty("jacorb.client.pending_reply_timeout", "30000");
      
      String timeout2 = 
          orbProps.getProperty("jacorb.connection.client_idle_timeout", "30000");
      
      String timeout3 = 
          orbProps.getProperty("jacorb.connection.server_timeout", "30000");
      
      // JacORB takes all its settings through the Properties object below, so no command-line
      // style arguments are passed.
      args = new String[] {};
  
      n2bbLog.info("creating JacORB orb");
  
      n2bbLog.info("NameService... " + nameService);
      n2bbLog.info("jacorb.client.pending_reply_timeout=" + timeout1);
      n2bbLog.info("jacorb.connection.client_idle_timeout=" + timeout2);
      n2bbLog.info("jacorb.connection.server_timeout=" + timeout3);
      
      Properties props = new Properties();
      
      String settingsService = 
        orbProps.getProperty("SettingsServer");
      
      // The SettingsService initial reference is registered only when the SettingsServer property
      // is present; otherwise it is left out.
      if ( settingsService != null )
      {
        n2bbLog.info("SettingsService... " + settingsService);
        
        props.setProperty("ORBInitRef.SettingsService",  settingsService);
      }
      
      // ORBClass and ORBSingletonClass make ORB.init load the JacORB implementation instead of the
      // JDK's own ORB.
      props.setProperty("org.omg.CORBA.ORBClass",  "org.jacorb.orb.ORB");
      props.setProperty("org.omg.CORBA.ORBSingletonClass",  "org.jacorb.orb.ORBSingleton");
      props.setProperty("ORBInitRef.NameService",  nameService);
      props.setProperty("jacorb.client.pending_reply_timeout",  timeout1);
      props.setProperty("jacorb.connection.client_idle_timeout",  timeout2);
      props.setProperty("jacorb.connection.server_timeout", timeout3);
  
      m_orb = org.omg.CORBA.ORB.init(args, props);
    }
    else if ( orbType.equalsIgnoreCase("Orbacus") )
    {
        
        n2bbLog.info("creating Orbabus orb");
        
        String nameService = 
          orbProps.getProperty(
            "NameService", "corbaloc::NameServer:5000/NameService");
        
        String timeout = 
          orbProps.getProperty("ooc.orb.policy.timeout", "30000");
        
        String connectTimeout = 
          orbProps.getProperty("ooc.orb.policy.connect_timeout", "30000");
        
        String requestTimeout = 
          orbProps.getProperty("ooc.orb.policy.request_timeout", "30000");
           
        // Orbacus takes its settings as argument pairs, each "-ORBproperty" or "-ORBInitRef" flag
        // followed by its key=value string.
        args = null;
        
        String settingsService = 
          orbProps.getProperty("SettingsServer");
        
        if ( settingsService != null )
        { 
          n2bbLog.info("SettingsService... " + settingsService);
          
          // Same four properties as the else branch, plus an initial reference for
          // SettingsService.
          args = new String[] { "-ORBproperty", 
                                "ooc.orb.service.NameService=" + nameService, 
                                "-ORBproperty",
                                "ooc.orb.policy.timeout=" + timeout,
                                "-ORBproperty",
                                "ooc.orb.policy.connect_timeout=" + connectTimeout,
                                "-ORBproperty",
                                "ooc.orb.policy.request_timeout=" + requestTimeout,
                                "-ORBInitRef",
                                "SettingsService=" + settingsService };
        }
        else
        {
          args = new String[] { "-ORBproperty", 
                                "ooc.orb.service.NameService=" + nameService, 
                                "-ORBproperty",
                                "ooc.orb.policy.timeout=" + timeout,
                                "-ORBproperty",
                                "ooc.orb.policy.connect_timeout=" + connectTimeout,
                                "-ORBproperty",
                                "ooc.orb.policy.request_timeout=" + requestTimeout };  
        }


        n2bbLog.info("NameService... " + nameService);
        n2bbLog.info("ooc.orb.policy.timeout=" + timeout);
        n2bbLog.info("ooc.orb.policy.connect_timeout=" + connectTimeout);
        n2bbLog.info("ooc.orb.policy.request_timeout=" + requestTimeout);
        
        // Here the Properties object only names the Orbacus classes; every other setting travels
        // in args.
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass",  "com.ooc.CORBA.ORB");
        props.setProperty("org.omg.CORBA.ORBSingletonClass",  "com.ooc.CORBA.ORBSingleton");
      
        m_orb = org.omg.CORBA.ORB.init(args, props);
    }
    else
    {
      n2bbLog.error("unknown orb type - must be JacOrb or Orbacus");
      
      // Any orb value other than the two names (case ignored) aborts construction, so no instance
      // is created.
      throw new N2bbException("");
    }
    
    // If NameService cannot be resolved or narrowed, the ORB just created is destroyed before the
    // exception is passed on, so no half-built ORB is left running.
    try
    {
      org.omg.CORBA.Object ns = 
          m_orb.resolve_initial_references("NameService");
        
      m_nameCtxExt = NamingContextExtHelper.narrow(ns);
    }
    catch (Exception e)
    {
      destroyORB();
      throw e;
    }
  }

  /**
   * Has effect only before the instance exists. Once it exists, the new properties are ignored
   * with a warning until destroy is called.
   */
  public static synchronized void setProperties(Properties props)
  {
    n2bbLog.debug("enter");
    
    if ( instance == null )
    {
      orbProps = props;
    }
    else
    {
      n2bbLog.warn("Orb manager already initialized.");
      n2bbLog.warn("  To update properties, first call OrbManager.destroy()");
    }
  }
  
  /**
   * Creates the instance lazily on first call. If construction throws, the error is logged and
   * null is returned. instance stays null, so the next call tries again.
   */
  public static synchronized OrbManager getInstance()
  {
    n2bbLog.debug("enter");
    
    if ( instance == null )
    {
      try 
      {
        instance = new OrbManager();
      }
      catch (Exception e) 
      {
        n2bbLog.error("failed to initialize orb manager", e);
      }
    }

    return instance;
  }

  /**
   * Also clears the properties, so the next getInstance uses defaults unless setProperties is
   * called again first.
   */
  public static synchronized void destroy()
  {
    n2bbLog.debug("enter");
    
    if ( instance != null )
    {
      instance.destroyORB();
      
      instance = null;
      orbProps = null;
    }
  }
  
  /**
   * Looks up a factory under the root-level "Factories" context. For example, name "X" builds the
   * path {"Factories", "X"}: "Factories" is resolved as kind Context and "X" as kind Factory.
   */
  public org.omg.CORBA.Object getFactoryObject(String factoryName) 
    throws N2bbException
  {
    n2bbLog.debug("enter");

    String[] path = new String[2];
    
    path[0] = "Factories";
    path[1] = factoryName;
    
    return getFactoryObject(path);
  }
  
  /**
   * Every element but the last names a nested context from the root. The last element is the
   * factory id with kind "Factory". Any failure, including a null resolve result, is reported as
   * "error.corba.findFactory".
   */
  public org.omg.CORBA.Object getFactoryObject(String[] strFullPath) 
    throws N2bbException
  {
    n2bbLog.debug("enter");
    
    try
    {
      //  resolve path to factory
      NamingContextExt ctx = getContext(strFullPath, strFullPath.length-1);

      //  resolve factory
      NameComponent nc[] = new NameComponent[1];
      // The kind must be "Factory", so a binding with the same id but another kind is not found.
      nc[0] = new NameComponent(strFullPath[strFullPath.length-1], "Factory");
      
      org.omg.CORBA.Object obj = ctx.resolve(nc);   
  
      if ( obj == null )
      {
        throw new RuntimeException("Factory was null");
      }
      
      return obj;
    } 
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.corba.findFactory");
    }
  }

  /**
   * Resolves the first iLen path elements, each as a "Context"-kind component, in one resolve call
   * from the root. Failures become "error.other".
   */
  private NamingContextExt getContext(String[] strFullPath, int iLen) 
    throws N2bbException
  {
    try
    { 
      NameComponent nc[] = new NameComponent[iLen];
      for (int i = 0; i < iLen; i++) {
        nc[i] = new NameComponent(strFullPath[i], "Context");
      }
  
      org.omg.CORBA.Object ctx = m_nameCtxExt.resolve(nc);
      
      return NamingContextExtHelper.narrow(ctx);
    }
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.other");
    }
  }


  /**
   * The components go straight to the root context, so they must give the full path and kinds.
   */
  public org.omg.CORBA.Object getRootLevelObject(NameComponent[] nc) 
    throws N2bbException
  {
    try
    {  
      org.omg.CORBA.Object obj = m_nameCtxExt.resolve(nc);
  
      return obj;
    }
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.other");
    }
  }

  /**
   * Returns the objects bound directly inside the named root-level context, in the order the
   * naming service lists them. A missing context gives an empty Vector.
   */
  public Vector getRootLevelContextObjects(String context) 
    throws N2bbException
  {
    Vector objs = new Vector();

    try
    {
      NamingContextExt cxt = getRootLevelContext(context);
    
      if (cxt == null)
      {
        //  ok, no error, but the context doesn't exist,
        //  so no objects
        return objs;
      }
      
      Vector bindings = getBindings(cxt);
    
      for (int i = 0; i < bindings.size(); i++) 
      {
        try
        { 
          // A binding that fails to resolve is logged and skipped, so the result can hold fewer
          // objects than there are bindings.
          objs.addElement(cxt.resolve(((Binding)bindings.elementAt(i)).binding_name));
        }
        catch (Exception e) 
        {
          n2bbLog.error("failed to resolve a binding - message... " + e.getMessage(), e);
          n2bbLog.error("  skipping this binding");
        }
      }
    }
    catch (N2bbException e) 
    {
      //  just throw this on up
      throw e;
    }
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.other");
    }

    return objs;
  }

  /**
   * Like getRootLevelContextObjects, but keys each object by the id of the last name component. If
   * two bindings share that id, the later one overwrites the earlier.
   */
  public HashMap getRootLevelContextObjectsMap(String context)
    throws N2bbException
  {
    HashMap nameObjMap = new HashMap();

    try 
    {
      NamingContextExt cxt = getRootLevelContext(context);

      if (cxt == null) {
        // ok, no error, but the context doesn't exist, so no objects
        return nameObjMap;
      }

      Vector bindings = getBindings(cxt);

      for (int i = 0; i < bindings.size(); i++) {
        try {
          NameComponent[] nc = ((Binding) bindings.elementAt(i)).binding_name;
          nameObjMap.put(nc[nc.length - 1].id, cxt.resolve(nc));
        } catch (Exception e) {
          n2bbLog.error("failed to resolve a binding - message... " + e.getMessage(), e);
          n2bbLog.error("  skipping this binding");
        }
      }
    } catch (N2bbException e) {
      // just throw this on up
      throw e;
    } catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);

      throw new N2bbException("error.other");
    }

    return nameObjMap;
  }
  
  /**
   * Searches the root context's bindings in blocks of 50 for one whose first name component id
   * equals contextName, ignoring its kind. Returns null when none matches.
   */
  private NamingContextExt getRootLevelContext(String contextName) 
    throws N2bbException
  {
    NamingContextExt context = null;

    try
    { 
      boolean found = false;
      Binding bind = null;
      BindingListHolder blh = new BindingListHolder();
      BindingIteratorHolder bih = new BindingIteratorHolder();
      int blockSize = 50;
      
      // list puts up to 50 bindings in blh and, when more remain, an iterator in bih.
      m_nameCtxExt.list(blockSize, blh, bih);
      
      for (int i = 0; i < blh.value.length; i++) 
      {
        bind = blh.value[i];
        
        if (bind.binding_name[0].id.compareTo(contextName) == 0) 
        {
          found = true;
          break;
        }
      }   
      
      if ( bih.value != null )
      {
        n2bbLog.debug("more bindings");
        
        BindingIterator bi = bih.value;
        
        // next_n refills blh.value in place. The loop stops on a match or when the iterator is
        // exhausted, and bind keeps the matched binding. The iterator is destroyed in both cases.
        while ( !found && bi.next_n(blockSize, blh) )
        {
          n2bbLog.debug("more bindings while");
          
          for ( int i=0; i < blh.value.length; ++i )
          {
            bind = blh.value[i];
            
            if ( bind.binding_name[0].id.compareTo(contextName) == 0 )
            {
              found = true;
              break;
            }
          }
        }  
        
        bi.destroy();
      }
      
      if (!found)
      {
        return null;
      }
      
      // Only reached with a match; the matched binding is resolved and narrowed to a naming
      // context.
      context = NamingContextExtHelper.narrow(m_nameCtxExt.resolve(bind.binding_name));
    }
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.other");
    }

    return context;
  }


  /**
   * Collects every binding of cxt into one Vector: first the block returned by list, then each
   * further block from the iterator.
   */
  private Vector getBindings(NamingContextExt cxt) 
    throws N2bbException
  {
    n2bbLog.debug("enter");
    
    Vector bindings = new Vector();
    
    try
    { 
      BindingListHolder blh = new BindingListHolder();
      BindingIteratorHolder bih = new BindingIteratorHolder();
      int blockSize = 50;
      
      cxt.list(blockSize, blh, bih);
      
      // A first block made of one null element is treated as an empty context.
      if ( (blh.value.length == 1) && (blh.value[0] == null) )
      {
        return bindings;
      }
      
      for (int i = 0; i < blh.value.length; i++) 
      {
        bindings.addElement(blh.value[i]);
      }
      
      if (bih.value != null) 
      {
        n2bbLog.debug("more bindings iter");
        
        BindingIterator bi = bih.value;
        
        while ( bi.next_n(blockSize, blh) )
        {
          n2bbLog.debug("more bindings while");
          
          for ( int i=0; i < blh.value.length; ++i )
          {
            bindings.addElement(blh.value[i]);
          }
        }  
        
        bi.destroy();
      }
    }
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.other");
    }

    return bindings;
  }


  /**
   * Destroy errors are logged and swallowed, so destroy still goes on to clear the singleton.
   */
  private void destroyORB()
  {
    n2bbLog.debug("enter");
    
    try
    {
      if (m_orb != null) {
        m_orb.destroy();
      }
    } 
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
    }
  }


  /**
   * Exposes the shared ORB; it is the same object until destroy is called.
   */
  public ORB getORB()
  {
    return m_orb;
  }

  public NamingContextExt getNamingContextExt()
  {
    return m_nameCtxExt;
  }

  /*
   *  Deletes an object from the naming service
   */
  public void deleteBinding(NameComponent[] nc) 
    throws N2bbException
  {
    n2bbLog.debug("enter");
    try
    {
      // nc is resolved from the root, so it must be the full path to the binding. Naming errors
      // become "error.other".
      m_nameCtxExt.unbind(nc);
    }
    catch (Exception e) 
    {
      n2bbLog.error(e.getMessage(), e);
       
      throw new N2bbException("error.other");
    }
  }
  

}
