/*
 * Builds one process-wide CORBA ORB, either JacORB or Orbacus as chosen by static properties, and
 * uses its NameService to find and remove objects. setProperties must run before the first
 * getInstance: once an instance exists, new properties are ignored until destroy clears both the
 * instance and the properties. Every lookup starts from the root naming context returned by
 * getNamingContextExt. Factories sit under a chain of "Context"-kind names ending in a
 * "Factory"-kind name, and root-level contexts are found by scanning bindings in blocks of 50.
 * Lookup failures are logged and rethrown as N2bbException carrying a message key.
 */
package com.evtario.util;

import com.sysavio.workflow.web.util.N2bbException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class OrbManager
{
  private static Log  n2bbLog     = LogFactory.getLog(OrbManager.class);
  /**
   * Set by initialize; left null when construction fails, so getORB then returns null.
   */
  ORB                 m_orb;

  private static OrbManager instance;
  private static Properties orbProps;

  /**
   * Catches Throwable, Errors included, so a half-built ORB is destroyed before the failure is
   * rethrown as a RuntimeException.
   */
  private OrbManager() throws Exception
  {
    n2bbLog.debug("enter");
    try {
      initialize();
    } catch(Throwable t) {
      destroyORB();
      m_orb = null;
      throw new RuntimeException(
        "Failed to initialize the ORB Manager.",
        t);
    }
  }
  
  private void initialize() throws Exception {
    // With no properties set, an empty set is stored so every getProperty below falls back to its
    // default.
    if(orbProps == null) {
      n2bbLog.warn("Orb properties not set, using defaults!");
      orbProps = new Properties();
    }
    // Matched case-insensitively; any type other than JacORB or Orbacus ends in an N2bbException
    // with an empty message.
    String orbType = orbProps.getProperty("orb","JacORB");

    if(orbType.equalsIgnoreCase("JacORB"))
    {
    	String nameService = orbProps.getProperty("NameService","corbaloc::NameServer:5000/NameService");
      String pendingReplyTO = orbProps.getProperty (
        "jacorb.connection.client.pending_reply_timeout", "30000");
      String idleTO = orbProps.getProperty
        ("jacorb.connection.client.idle_timeout", "30000");
      String responseTO = orbProps.getProperty
        ("jacorb.connection.server.timeout", "30000");
      
      // JacORB takes all of its settings through the Properties object, so no argument strings are
      // passed.
      String jacOrbArg[] = new String[0];
    
      n2bbLog.info("creating JacORB orb");
      n2bbLog.info("NameService... "+nameService);
      n2bbLog.info("jacorb.connection.client.pending_reply_timeout="
        +pendingReplyTO);
      n2bbLog.info("jacorb.connection.client.idle_timeout="+idleTO);
      n2bbLog.info("jacorb.connection.server.timeout="+responseTO);
    	
    	Properties props = new Properties();
      // The settings service is optional and becomes an initial reference only when configured.
      String settingsService = orbProps.getProperty("SettingsServer");
      if(settingsService != null) {
        n2bbLog.info("SettingsService... " + settingsService);
        props.setProperty("ORBInitRef.SettingsService",settingsService);
      }
      // These two class properties make ORB.init load JacORB rather than the JDK's built-in ORB.
      props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
      props.setProperty("org.omg.CORBA.ORBSingletonClass",
        "org.jacorb.orb.ORBSingleton");
      props.setProperty("ORBInitRef.NameService",nameService);
      props.setProperty
        ("jacorb.connection.client.pending_reply_timeout",pendingReplyTO);
      props.setProperty
        ("jacorb.connection.client.idle_timeout",idleTO);
      props.setProperty
        ("jacorb.connection.server.timeout",responseTO);
    	m_orb = ORB.init(jacOrbArg,props);   
    }
    else if(orbType.equalsIgnoreCase("Orbacus")) {
      n2bbLog.info("creating Orbabus orb");
      String nameService = orbProps.getProperty("NameService","corbaloc::NameServer:5000/NameService");
      String timeout = orbProps.getProperty ("ooc.orb.policy.timeout", "30000");
      String connectTimeout = orbProps.getProperty ("ooc.orb.policy.connect_timeout", "30000");
      String requestTimeout = orbProps.getProperty ("ooc.orb.policy.request_timeout", "30000");
      
      // Orbacus receives its settings as flag/value argument pairs; the two arrays below differ
      // only in the trailing SettingsService pair.
      String[] jacOrbArg = null;
      String settingsService = orbProps.getProperty("SettingsServer");
      if(settingsService != null) {
        n2bbLog.info("SettingsService... " + settingsService);
        String[] nsArgs = {"-ORBproperty", "ooc.orb.service.NameService=" + nameService,
          "-ORBproperty", "ooc.orb.policy.timeout=" + timeout,
          "-ORBproperty", "ooc.orb.policy.connect_timeout=" + connectTimeout,
          "-ORBproperty", "ooc.orb.policy.request_timeout=" + requestTimeout,
          "-ORBInitRef", "SettingsService=" + settingsService};
        jacOrbArg = nsArgs;
      }
      else {
        String[] nsArgs = {"-ORBproperty", "ooc.orb.service.NameService=" + nameService,
          "-ORBproperty", "ooc.orb.policy.timeout=" + timeout,
          "-ORBproperty", "ooc.orb.policy.connect_timeout=" + connectTimeout,
          "-ORBproperty", "ooc.orb.policy.request_timeout=" + requestTimeout};
        jacOrbArg = nsArgs;
      }
      n2bbLog.info("NameService... "+nameService);
      n2bbLog.info("ooc.orb.policy.timeout="+timeout);
      n2bbLog.info("ooc.orb.policy.connect_timeout="+connectTimeout);
      n2bbLog.info("ooc.orb.policy.request_timeout="+requestTimeout);
      
      Properties props = new Properties();
      props.setProperty("org.omg.CORBA.ORBClass", "com.ooc.CORBA.ORB");
      props.setProperty("org.omg.CORBA.ORBSingletonClass",
        "com.ooc.CORBA.ORBSingleton");
      m_orb = ORB.init(jacOrbArg,props);
    } else {
      n2bbLog.error("unknown orb type - must be JacOrb or Orbacus");
      throw (new N2bbException(""));
    }
  }

  /**
   * Has an effect only before the first successful getInstance or after destroy; otherwise it only
   * logs a warning.
   */
  public static synchronized void setProperties(Properties props) {
    n2bbLog.debug("enter");
    if(instance == null) {
      orbProps = props;
    }
    else {
      n2bbLog.warn("Orb manager already initialized.");
      n2bbLog.warn("  To update properties, first call OrbManager.destroy()");
    }
  }

  /**
   * Returns null if construction fails, because the RuntimeException is caught and logged here;
   * the next call tries again with the same properties.
   */
  public static synchronized OrbManager getInstance() {
    n2bbLog.debug("enter");
    if(instance == null) {
      try {
        instance = new OrbManager();
      }
      catch(Exception e) {
        n2bbLog.error("failed to initialize orb manager",e);
      }
    }
    return instance;
  }
  
  /**
   * Clears the properties as well, so the next getInstance uses defaults unless setProperties is
   * called again first.
   */
  public static synchronized void destroy() {
    n2bbLog.debug("enter");
    if(instance != null) {
      instance.destroyORB();
      instance = null;
      orbProps = null;
    }
  }

  /**
   * Returns the Factory for the passed in object name
   * @param factoryName String the name of the Factory Object
   * @return org.omg.CORBA.Object
  */
  public org.omg.CORBA.Object getFactoryObject(String factoryName)
  throws N2bbException
  {
    n2bbLog.debug("enter");
    // For example, "Orders" becomes the path {"Factories","Orders"}: a context named Factories,
    // then a factory named Orders inside it.
    String[] strFullPath = {"Factories",factoryName}; 
    return getFactoryObject(strFullPath);
  }
  
  public org.omg.CORBA.Object getFactoryObject(String [] strFullPath)
  throws N2bbException {
    n2bbLog.debug("enter");
    org.omg.CORBA.Object factoryObject;
    try {
      // All elements but the last are resolved as "Context"-kind names; the last is looked up as a
      // "Factory"-kind name in that context.
      NamingContextExt ctx = getContext(strFullPath,strFullPath.length-1);
      NameComponent nc[] = new NameComponent[1];
      nc[0] = new NameComponent(strFullPath[strFullPath.length-1],"Factory");
      factoryObject = ctx.resolve(nc);
      // Any failure here, including this null check, is caught below and reported under the single
      // key "error.corba.findFactory".
      if(factoryObject == null) {
        throw new RuntimeException("Factory was null");
      }  
    }
    catch (Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.corba.findFactory"));
    }
    return factoryObject;
  }  
  
  private NamingContextExt getContext(
    String [] strFullPath,int iLen) throws N2bbException
  {
    try {
      // For path {"A","B","X"} with iLen 2, the name is A/Context, B/Context, resolved from the
      // root.
      NameComponent nc []  = new NameComponent[iLen];
      for(int i = 0; i < iLen; i++) {
        nc[i] = new NameComponent(strFullPath[i],"Context");
      }
      // The root context is fetched again from the ORB on each call rather than cached.
      org.omg.CORBA.Object ctx = getNamingContextExt().resolve(nc);
      return NamingContextExtHelper.narrow(ctx);
    }
    catch (Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }
  }
  
  public org.omg.CORBA.Object getRootLevelObject(NameComponent [] nc)
  throws N2bbException
  {
    org.omg.CORBA.Object obj;
    try {
      // Resolves the whole name from the root context with no kind added.
      obj = getNamingContextExt().resolve(nc);
      return obj;
    }
    catch (Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }      
  }    
  
   /**
    * Returns the resolved objects in binding order. A binding that fails to resolve is skipped and
    * logged, and an unknown context yields an empty Vector rather than an error.
    */
   public Vector getRootLevelContextObjects(String context)
   throws N2bbException {
    Vector objs = new Vector();
    org.omg.CORBA.Object obj;
    try {
      NamingContextExt cxt = getRootLevelContext(context);
      if(cxt == null) {
        return objs;
      }  
      Binding bind;
      Vector bindings = getBindings(cxt);
      for(int i=0;i<bindings.size();i++) {
        try
        {
          bind = (Binding) bindings.elementAt(i);
          obj = cxt.resolve(bind.binding_name);
          objs.addElement(obj);
        }
        catch(Exception e) {
          n2bbLog.error(
            "failed to resolve a binding - message... "+ e.getMessage(),e);
          n2bbLog.error("  skipping this binding");
        }
      } 
      return objs;
    }
    catch(N2bbException e) {
      // Rethrown as is so the generic catch below does not rewrap it with a different key.
      throw e;
    }
    catch (Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }
  }    
  
  public HashMap getRootLevelContextObjectsMap(String context)
  throws N2bbException {
    HashMap nameObjMap = new HashMap();
    org.omg.CORBA.Object obj;
    try {
      NamingContextExt cxt = getRootLevelContext(context);
      if(cxt == null) {
        return nameObjMap;
      }  
      Binding bind;
      NameComponent [] nc;
      Vector bindings = getBindings(cxt);
      for(int i=0;i<bindings.size();i++) {
        try
        {
          bind = (Binding) bindings.elementAt(i);
          nc = (NameComponent []) bind.binding_name;
          obj = cxt.resolve(nc);
          // Keyed by the id of the last name component, so two bindings with the same id but
          // different kinds leave only the later one in the map.
          nameObjMap.put(nc[nc.length-1].id,obj);
        }
        catch(Exception e) {
          n2bbLog.error(
            "failed to resolve a binding - message... "+ e.getMessage(),e);
          n2bbLog.error("  skipping this binding");
        }
      }
      return nameObjMap;
    }
    catch(N2bbException e) {
      throw e;
    }
    catch (Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }
  }    
  
  /**
   * Matches only the id of each root binding's first name component, exactly and case-sensitively,
   * ignoring its kind; returns null when no binding matches.
   */
  private NamingContextExt getRootLevelContext(String contextName)
  throws N2bbException
  {
    try {
      boolean found = false;
      Binding bind = null;
      NamingContextExt cxt = null;
      BindingListHolder blh = new BindingListHolder();
      BindingIteratorHolder bih = new BindingIteratorHolder(); 
      NamingContextExt nameCtxExt = getNamingContextExt();
      int blockSize = 50;
      // The first 50 bindings arrive in blh; any remainder must be pulled through the iterator in
      // bih.
      nameCtxExt.list(blockSize, blh, bih);
      for(int i = 0;i<blh.value.length;i++) {
        bind = blh.value[i];
        if(bind.binding_name[0].id.compareTo(contextName) == 0) {
          found = true;
          break;
        }  
      }
      if (bih.value != null) {
        n2bbLog.debug("more bindings");
        BindingIterator bi = bih.value;
        // Stops fetching once a match is found; bind still holds the matching binding because the
        // inner loop breaks before overwriting it.
        while(!found && bi.next_n(blockSize,blh)) {
          n2bbLog.debug("more bindings while");
          for(int i = 0;i<blh.value.length;i++) {
            bind = blh.value[i];
            if(bind.binding_name[0].id.compareTo(contextName) == 0) {
              found = true;
              break;
            }  
          }
        }
        // Releases the server-side iterator once scanning ends.
        bi.destroy();
      } 

      if(!found) {
        return null;
      }
      // If the matched binding is not a naming context, narrow throws and the catch below reports
      // "error.other".
      cxt = NamingContextExtHelper.narrow(nameCtxExt.resolve(bind.binding_name));
      return cxt;
    }
    catch(Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }
  }
  
  private Vector getBindings(NamingContextExt cxt)throws N2bbException
  {
    n2bbLog.debug("enter");
    Vector bindings = new Vector();
    try {
      BindingListHolder blh = new BindingListHolder();
      BindingIteratorHolder bih = new BindingIteratorHolder();
      BindingIterator bi;
      int blockSize = 50;
      cxt.list(blockSize,blh,bih);
      // A single null entry is treated as an empty listing.
      if(blh.value.length == 1 && blh.value[0] == null ) { 
        return bindings;
      }  
      int i;
      for(i = 0;i<blh.value.length;i++) {
        bindings.addElement(blh.value[i]);
      }
      if(bih.value != null) {
        n2bbLog.debug("more bindings iter");
        bi = bih.value;
        // next_n returns false once no bindings remain, and each call refills blh with the next
        // block of up to 50.
        while(bi.next_n(blockSize,blh)) {
          n2bbLog.debug("more bindings while");
          for(i = 0;i<blh.value.length;i++) {
            bindings.addElement(blh.value[i]);
          }
        }
        bi.destroy();
      }
    }
    catch(Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }  
    return bindings;
  }
  
  /**
   * Swallows failures so that the constructor's cleanup and destroy always finish.
   */
  private void destroyORB() {
    n2bbLog.debug("enter");
    try {
      if(m_orb!= null) {
        m_orb.destroy();
      }
    }catch(Exception e) {
      n2bbLog.error(e.getMessage(),e);
    }
  }

  public ORB getORB() {
    return m_orb;
  }
  
  public NamingContextExt getNamingContextExt() {
    try {
      // Uses the NameService reference configured in initialize, through ORBInitRef for JacORB or
      // the ooc.orb.service property for Orbacus.
      org.omg.CORBA.Object ns = m_orb.resolve_initial_references("NameService"); 
      return NamingContextExtHelper.narrow(ns);
    }
    catch(InvalidName ine) {
      // An unknown NameService reference surfaces as an unchecked exception, not as N2bbException.
      throw new RuntimeException("Failed to get the name service.",ine);
    }   
  }

  public void deleteBinding(NameComponent[] nc)throws N2bbException  {
    n2bbLog.debug("enter");
    try {
      NamingContextExt nameCtxExt = getNamingContextExt();
      // The name is unbound relative to the root context; only the binding is removed.
      nameCtxExt.unbind(nc);
    }
    catch(Exception e) {
      n2bbLog.error(e.getMessage(),e);
      throw(new N2bbException("error.other")); 
    }
  }
}
