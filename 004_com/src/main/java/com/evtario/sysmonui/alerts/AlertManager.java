/*
 * Bridges web-layer beans and a remote alert service reached over CORBA: each public static method
 * gets the shared factory object through getAlertFactory, calls one remote operation, and converts
 * between the AlertData, AlertName and AlertHistory structures and the AlertDataBean,
 * AlertPatternBean and AlertHistoryBean classes. The factory reference is resolved once and kept
 * in a static field that every call shares. Remote failures are mostly turned into N2bbException
 * carrying a message key such as error.genericManager.retrieveList, while a NotFound reply to a
 * list query becomes an empty collection rather than an error. The private helpers
 * convertDataToBean, convertBeanToData, getAction and populateHistoryVector fix how email and SNMP
 * actions map to action type values 0 and 1.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.AlertsModule.Action;
import com.evtario.AlertsModule.ActionType;
import com.evtario.AlertsModule.Alert;
import com.evtario.AlertsModule.AlertData;
import com.evtario.AlertsModule.AlertHelper;
import com.evtario.AlertsModule.AlertHistory;
import com.evtario.AlertsModule.AlertHistoryFilter;
import com.evtario.AlertsModule.AlertName;
import com.evtario.AlertsModule.DuplicateAlert;
import com.evtario.AlertsModule.DuplicateAlertName;
import com.evtario.AlertsModule.Hertz;
import com.evtario.AlertsModule.InUse;
import com.evtario.AlertsModule.NotFound;
import com.evtario.AlertsModule.UnspecifiedException;
import com.evtario.util.ClientTimeoutException;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.OrbManager;

import java.text.Collator;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.IMP_LIMIT;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CosNaming.NameComponent;

public class AlertManager
{
   private static Log n2bbLog = LogFactory.getLog(AlertManager.class); 
   
   /**
    * Cached factory reference shared by all methods; null means it has not been resolved yet or
    * the last narrow failed, so the next getAlertFactory call looks it up again.
    */
   private static Alert alertFactory = null;
   
   public AlertManager()
   {      
   }

   // Get alert factory object
   private static Alert getAlertFactory() throws N2bbException
   {
      // Resolves the factory on first use and returns the cached reference afterwards: a lookup of
      // the single-component name Alerts through OrbManager, then a narrow to the Alert interface
      // via AlertHelper. Each stage has its own key, error.corba.findFactory for a failed or empty
      // lookup, error.corba.narrowFactory for a failed narrow and
      // error.corba.factoryNotInitialized if narrowing yields null, so the key tells which step
      // broke.
      n2bbLog.debug("enter");
      // One and only alert factory object
      if (alertFactory == null)
      {
         org.omg.CORBA.Object obj = null;
         
         try
         {
            NameComponent nc[] = new NameComponent[1];
            nc[0] = new NameComponent("Alerts", "");
            obj = OrbManager.getInstance().getRootLevelObject(nc);
         }
         
         catch (N2bbException e)
         {
            n2bbLog.error("failed to get alert factory - message... " + e.getMessage(), e);
            throw e;               
         }

         catch (Exception e)
         {
            // Any other lookup failure is replaced by a key-only exception, so the cause survives
            // only in this log entry.
            n2bbLog.error("failed to get alert factory - message... " + e.getMessage(), e);
            throw new N2bbException("error.corba.findFactory");               
         }

         // A lookup that returns without error but finds nothing is reported the same way as a
         // failed lookup.
         if (obj == null)                      
            throw new N2bbException("error.corba.findFactory");
         
         try
         {
            // Narrow the CORBA object to the Alert interface
            alertFactory = AlertHelper.narrow(obj);
         }
         
         catch (Exception e)
         {
            // Clearing the field keeps a failed narrow from being cached, so the next call retries
            // the whole resolution.
            alertFactory = null;
            n2bbLog.error("failed to narrow alert factory - message... " + e.getMessage(), e);
            throw new N2bbException("error.corba.narrowFactory");               
         }
      
         if (alertFactory == null)
         {
            n2bbLog.error("alertFactory is null");
                           
            throw new N2bbException("error.corba.factoryNotInitialized");
         }
      }
      return alertFactory;
   }

   // Get vector of alerts (AlertDataBean)
   public static Vector listAlerts() throws N2bbException
   {
      // Returns one AlertDataBean per usable entry of the remote reply, in reply order. NotFound
      // or a reply of exactly one null element yields an empty Vector; null entries and entries
      // that fail conversion are logged and skipped, so for a reply [a, null, b] where b fails to
      // convert the result holds only a's bean.
      n2bbLog.debug("enter");

      Vector alertVector = new Vector();
      
      try
      {
         AlertData alertList[] = null;
         
         try
         {
            alertList = getAlertFactory().listAlerts();
         }

         catch (N2bbException e)
         {
            // Rethrown as is, so a factory-resolution key is not hidden behind the generic list
            // key below.
            throw e;               
         }
         
         catch (NotFound nf)
         {
            return alertVector;               
         }
         
         catch (Exception e)
         {
            n2bbLog.error("failed to list alerts exception - message... " + e.getMessage(), e);

            // This key is thrown from inside the outer try, so the outer N2bbException handler
            // logs it a second time before passing it on.
            throw new N2bbException("error.genericManager.retrieveList");
         }
            
         // We got a vector of one ... and it is null   
         if (alertList.length == 1 && alertList[0] == null)
         {
            return alertVector;
         }
   
         for (int j = 0; j < alertList.length; j++)
         {
            if (alertList[j] != null)
            {
               try
               { 
                  alertVector.add(convertDataToBean(alertList[j]));
               }
               
               catch (N2bbException e)
               {
                  // A conversion failure costs only this entry; the loop goes on with the rest.
                  n2bbLog.error("failed to get an alert exception - message... " + e.getMessage(), e);
                  n2bbLog.error("  skipping this alert");
               }
            }
            else
            {
               n2bbLog.error("alertData is null at position... " + j);
               n2bbLog.error("  skipping this alert");
            }
         }
         return alertVector;
      }
      
      catch (N2bbException e)
      {
         n2bbLog.error("n2bb exception - message... " + e.getMessage(), e);
         throw e;               
      }

      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   /**
    * Builds a map from alert name to its type, ordered by a US-locale Collator rather than
    * String.compareTo. A repeated name keeps the type of its last occurrence. NotFound or a lone
    * null element gives an empty map; a null entry anywhere else makes names[j].name throw, which
    * the outer handler reports as error.other.
    */
   public static TreeMap getAlertPatternMap() throws N2bbException
   {
      n2bbLog.debug("enter");
      
      Collator collatorApp = Collator.getInstance(Locale.US); 
         
      TreeMap map = new TreeMap( collatorApp );
      
      try
      {
         AlertName names[] = null;
         
         try
         {
	            names = getAlertFactory().getAlertNames();
	     }

         catch (NotFound nf)
         {
            return map;               
         }

	         catch (N2bbException e)
         {
            throw e;               
         }
         
	         catch (Exception e)
         {
            // Unlike getAlertPatterns, the cause is not logged here; the outer handler logs only
            // the new key.
            throw new N2bbException("error.genericManager.retrieveList");
         }
            
         // We got a vector of one ... and it is null   
         if (names.length == 1 && names[0] == null)
         {
            return map;
         }
   
         for (int j = 0; j < names.length; j++)
         {
            
	            map.put(names[j].name, names[j].type);
            
         }
         return map;
      }
      
      catch (N2bbException e)
      {
         n2bbLog.error(e.getMessage(), e);

         throw e;               
      }

      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   /**
    * Same remote query as getAlertPatternMap, but returns AlertPatternBean objects in reply order;
    * AlertPatternListPager takes this list and sorts it itself.
    */
   public static Vector getAlertPatterns() throws N2bbException
   {
      n2bbLog.debug("enter");

      Vector namesV = new Vector();
      
      try
      {
         AlertName names[] = null;
         
         try
         {
            names = getAlertFactory().getAlertNames();
         }

         catch (NotFound nf)
         {
            return namesV;               
         }

         catch (N2bbException e)
         {
            throw e;               
         }
         
         catch (Exception e)
         {
            n2bbLog.error("failed to list alert patterns exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.retrieveList");
         }
            
         // We got a vector of one ... and it is null   
         if (names.length == 1 && names[0] == null)
         {
            return namesV;
         }
   
         for (int j = 0; j < names.length; j++)
         {
            // The AlertName type becomes the bean's pattern, the same pairing that
            // saveAlertPattern and updateAlertPattern send back through new AlertName(name,
            // pattern).
            namesV.add(new AlertPatternBean(names[j].name, names[j].type));
         }
         return namesV;
      }
   
      catch (N2bbException e)
      {
         n2bbLog.error(e.getMessage(), e);

         throw e;               
      }

      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }




   /**
    * Creates a new remote alert configuration from the bean. A null bean gives
    * error.alertManager.nullData, a conversion failure error.other, a DuplicateAlert reply
    * error.alertManager.dupAlert, and any other remote failure error.genericManager.persistItem.
    */
   public static void saveAlert(AlertDataBean bean) throws N2bbException
   {
      n2bbLog.debug("enter");
   
      try
      {
         // This placeholder is replaced by the converted data before use.
         AlertData aData = new AlertData();
         
         if (bean == null)
         {
            n2bbLog.error("alertBean is null");
               
            throw new N2bbException("error.alertManager.nullData");
         }
            
         try
         {
            aData = convertBeanToData(bean);
         }
            
         catch (N2bbException e)
         {
            throw e;
         }
         
         try
         {
            getAlertFactory().defineAlertConfiguration(aData);
         }
   
         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (DuplicateAlert e)
         {
            // Logged at debug rather than error level and turned into a key the caller can report.
            n2bbLog.debug("duplicate alert identifier exception - message... " + e.getMessage());

            throw new N2bbException("error.alertManager.dupAlert");
         }
         
         catch (Exception e)
         {
            n2bbLog.error("failed to add alert exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.persistItem");
         }
      }
      
      catch (N2bbException e)
      {
         throw e;
      }
   
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   public static AlertDataBean getAlert(String alertIdentifier) throws N2bbException
   {
      // Fetches one alert by identifier and converts it with convertDataToBean. Any lookup failure
      // other than N2bbException becomes error.genericManager.persistedVersion; a conversion
      // failure arrives as error.other.
      n2bbLog.debug("enter");
   
      AlertDataBean bean = null;
      try
      {
         AlertData aData = new AlertData();
         try
         {
            aData = getAlertFactory().getAlertDetail(alertIdentifier);
         }

         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (Exception e)
         {
            n2bbLog.error("getAlertDetail failed exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.persistedVersion");
         }
            
         try
         {
            bean = convertDataToBean(aData);
            return bean;
         }     

         catch (N2bbException e)
         {
            throw e;
         }
      }
   
      catch (N2bbException e)
      {
         throw e;
      }
      
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }


   // Updated alert
   public static void updateAlert(AlertDataBean bean) throws N2bbException
   {
      // Replaces an existing alert configuration with the bean's values. The alert is fetched
      // first by the bean's identifier, then the fetched data is overwritten by convertBeanToData,
      // so the fetch only makes a failing lookup stop with error.genericManager.persistedVersion
      // before any update is sent. No DuplicateAlert case is handled; every other remote failure
      // becomes error.genericManager.persistItem.
      n2bbLog.debug("enter");
      
      try
      {
         AlertData aData = new AlertData();
         
         if (bean == null)
         {
            n2bbLog.error("alertBean is null");
               
            throw new N2bbException("error.alertManager.nullData");
         }
         
         try
         {
            aData = getAlertFactory().getAlertDetail(bean.getAlertIdentifier());
         }
   
         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (Exception e)
         {
            n2bbLog.error("getAlertDetail failed exception - message... " + e.getMessage(), e);
   
            throw new N2bbException("error.genericManager.persistedVersion");
         }
         
         try
         {
            aData = convertBeanToData(bean);
         }
         
         catch (N2bbException e)
         {
            throw e;
         }
         
         try
         {
            getAlertFactory().updateAlertConfiguration(aData);
         }

         catch (N2bbException e)
         {
            throw e;
         }
                  
         catch (Exception e)
         {
            n2bbLog.error("failed to update alert exception - message... " + e.getMessage(), e);
   
            throw new N2bbException("error.genericManager.persistItem");
         }
      }
   
      catch (N2bbException e)
      {
         throw e;
      }
   
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   public static void deleteAlert(String alertIdentifier) throws N2bbException
   {
      // Removes the alert configuration with the given identifier; any remote failure other than
      // N2bbException becomes error.genericManager.deleteItem, and the outer handler logs the
      // resulting exception before rethrowing it.
      n2bbLog.debug("enter");
      
      try
      {
         try
         {
            getAlertFactory().deleteAlertConfiguration(alertIdentifier);
         }
               
         catch (N2bbException e)
         { 
            throw e;
         }
               
         catch (Exception e)
         {
            n2bbLog.error("failed to update alert exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.deleteItem");
         }
      }
   
      catch (N2bbException e)
      {
         n2bbLog.error("n2bb exception - message... " + e.getMessage(), e);

         throw e;
      }
   
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   /**
    * Copies identifier, alert name, and threshold and frequency counts and seconds into a new
    * bean, then the email and SNMP details found by getAction. A null detail leaves its setter
    * uncalled, so the bean keeps its own default. Any exception, such as from a null name,
    * threshold, frequency or action field, is reported as error.other.
    */
   private static AlertDataBean convertDataToBean(AlertData aData) throws N2bbException
   {
      n2bbLog.debug("enter");
      
      AlertDataBean bean = new AlertDataBean();

      try
      {
         bean.setAlertIdentifier(aData.identifier);
         bean.setAlertPattern(aData.name.name);
         bean.setThresholdCount(aData.threshold.count);
         bean.setThresholdSecs(aData.threshold.seconds);
         bean.setFrequencyCount(aData.frequency.count);
         bean.setFrequencySecs(aData.frequency.seconds);
            
         String actionArray[] = getAction(aData.action);
            
         if (actionArray[0] != null)
            bean.setEmail(actionArray[0]);
                                    
         if (actionArray[1] != null) 
            bean.setSNMP(actionArray[1]);
      
         return bean;
      }
         
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);

         throw new N2bbException("error.other");               
      }
   }

   private static AlertData convertBeanToData(AlertDataBean bean) throws N2bbException
   {
      n2bbLog.debug("enter");
      
      // Builds the remote AlertData from a bean, the inverse of convertDataToBean. Actions are
      // added email first, then SNMP, each only when its text is non-null and not blank after
      // trimming, but the stored detail is the untrimmed text: for email " alerts " and SNMP "   "
      // the result is one action of type 0 whose detail keeps its spaces.
      AlertData aData = new AlertData();
      
      try
      {
         aData.identifier = bean.getAlertIdentifier();
   
         AlertName alertName = new AlertName();
         alertName.name = bean.getAlertPattern();
         // The type is set explicitly rather than left null.
         alertName.type = "";
   
         aData.name = alertName;

         n2bbLog.debug("Threshold Count... " + bean.getThresholdCount());            
         n2bbLog.debug("Threshold Secs... " + bean.getThresholdSecs());            
            
         Hertz thresHertz = new Hertz();
         thresHertz.count = bean.getThresholdCount();
         thresHertz.seconds = bean.getThresholdSecs();
         aData.threshold = thresHertz;
            
         n2bbLog.debug("Frequency Count... " + bean.getFrequencyCount());            
         n2bbLog.debug("Frequency Secs... " + bean.getFrequencySecs());            
            
         Hertz freqHertz = new Hertz();
         freqHertz.count = bean.getFrequencyCount();
         freqHertz.seconds = bean.getFrequencySecs();
         aData.frequency = freqHertz;
            
         String email = bean.getEmail();
         String snmp = bean.getSNMP();
         
         Vector actions = new Vector();
       
         if (email != null && !email.trim().equals(""))
         {
            n2bbLog.debug("email... '" + email + "'");                  
            // Type value 0 marks an email action and value 1 below an SNMP action; getAction reads
            // them back with the same numbers.
            ActionType actionType = ActionType.from_int(0);
         
            Action action = new Action();
            action.type = actionType;
            action.detail = email;
            actions.addElement(action);
         }
         if (snmp != null && !snmp.trim().equals(""))
         {
            n2bbLog.debug("snmp... '" + snmp + "'");                  
            ActionType actionType = ActionType.from_int(1);
         
            Action action = new Action();
            action.type = actionType;
            action.detail = snmp;
            actions.addElement(action);
         }
       
         n2bbLog.debug("actions vector... " + actions);          
       
         // An empty Vector gives a zero-length array, so an alert with neither action is sent with
         // no actions rather than a null field.
         Action actionArray[] = new Action[actions.size()];
         actionArray = (Action[])actions.toArray(actionArray);
       
         n2bbLog.debug("actions array... " + actionArray);          
       
         aData.action = actionArray;
          
         return aData;
      }
         
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);

         throw new N2bbException("error.other");               
      }
   }

   // Get email and SNMP actions from array
   private static String[] getAction(Action[] actions) throws N2bbException
   {
      // Returns a two-element array, email detail at index 0 and SNMP detail at index 1, each null
      // when absent. A later action of the same type overwrites an earlier one and types other
      // than 0 and 1 are ignored; for actions [(1,a),(0,b),(1,c)] the result is {b, c}. A null
      // array or element is reported as error.other.
      String email = null;
      String snmp = null;

      try
      {
         for (int i=0; i<actions.length; i++)
         {
            if (actions[i].type.value() == 0)
               email = actions[i].detail;
            else if (actions[i].type.value() == 1)
               snmp = actions[i].detail;
         }

         String[] actionArray = {email, snmp};
         return actionArray;
      }
   
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);

         throw new N2bbException("error.other");               
      }
   }

   public static Vector listAlertHistory
         (Date start, Date end, String identifier, String alertPattern, String action) throws N2bbException
   {
      // Returns history entries matching the given criteria as AlertHistoryBean objects. When
      // every argument is null it delegates to the unfiltered listAlertHistory(); otherwise a
      // missing start or end is sent as -1 and the other criteria are copied only when non-null,
      // leaving those filter fields as the AlertHistoryFilter constructor set them.
      n2bbLog.debug("enter");
      n2bbLog.debug("start... " + start);      
      n2bbLog.debug("end... " + end);            
      n2bbLog.debug("identifier... " + identifier);      
      n2bbLog.debug("alertPattern... " + alertPattern);      
      n2bbLog.debug("action... " + action);      
      
      if (start == null && end == null && identifier == null &&
          alertPattern == null && action == null)
      {
         return listAlertHistory();
      }
      else
      {
         try
         {
            AlertHistory alertList[] = null;
            
            AlertHistoryFilter ahf = new AlertHistoryFilter();
            
            // Dates go as milliseconds since the epoch from Date.getTime; for a null start and an
            // end of 1000 ms, the filter holds start -1 and end 1000.
            if (start == null)
               ahf.start = -1;
            else
               ahf.start = start.getTime();
            
            if (end == null)
               ahf.end = -1;
            else
               ahf.end = end.getTime();
            
            if (identifier != null)
               ahf.identifier = identifier;
            
            if (alertPattern != null)
               ahf.name = alertPattern;
            
            if (action != null)
               ahf.action = action;
            
            try
            {
               n2bbLog.debug("getting alert history");
               
               alertList = getAlertFactory().getAlertHistoryWithFilter(ahf);
               
               n2bbLog.debug("got alert history");
            }
         
            catch (N2bbException e)
            {
               n2bbLog.error(e.getMessage(), e);
               throw e;
            }
         
            catch (NotFound nf)
            {
               n2bbLog.debug("no alert history");
               return new Vector(); 
            }
         
            catch (NO_RESPONSE e)
            {
               // A remote call that got no response is reported with its own key,
               // error.corba.timeout.
               n2bbLog.error(e.getMessage(), e);
               throw new N2bbException("error.corba.timeout");
            }
         
            catch (IMP_LIMIT e)
            {
               // An implementation-limit error whose message contains timeout in any letter case
               // becomes ClientTimeoutException; other limit errors keep their cause inside
               // error.genericManager.retrieveList.
               if (e.getMessage() != null && 
                   e.getMessage().toLowerCase().indexOf("timeout") != -1)
               {
                  throw new ClientTimeoutException();
               }
               else
               {
                  throw new N2bbException("error.genericManager.retrieveList", e);
               }
            }
         
            catch (Exception e)
            {
               n2bbLog.error("failed to list history exception - message... " + e.getMessage(), e);
               throw new N2bbException("error.genericManager.retrieveList");
            }
            
            n2bbLog.debug("populating alert history vector");
            
            return populateHistoryVector(alertList);
         }         
         catch (N2bbException e)
         {
            throw e;
         }      
         catch (Exception e)
         {
            n2bbLog.error(e.getMessage(), e);
            throw new N2bbException("error.other");               
         }
      }
   }

   // Get alert history vector
   public static Vector listAlertHistory() throws N2bbException
   {
      // Unfiltered history query with the same NotFound and NO_RESPONSE handling as the filtered
      // form; IMP_LIMIT is not singled out here and falls into the generic
      // error.genericManager.retrieveList case.
      n2bbLog.debug("enter");
      
      AlertHistory alertList[] = null;
      
      try
      {
         try
         {
            alertList = getAlertFactory().getAlertHistory();
         }
   
         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (NotFound nf)
         {
            return new Vector(); 
         }
      
         catch (NO_RESPONSE e)
         {
            n2bbLog.error(e.getMessage(), e);
            throw new N2bbException("error.corba.timeout");
         }
      
         catch (Exception e)
         {
            n2bbLog.error("failed to list history exception - message... " + e.getMessage(), e);
            throw new N2bbException("error.genericManager.retrieveList");
         }
         
         return populateHistoryVector(alertList);
      }
      
      catch (N2bbException e)
      {
         throw e;
      }      
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   // Get alert history vector
   private static Vector populateHistoryVector
         (AlertHistory alertList[]) throws Exception
   {
      // Converts history records into AlertHistoryBean objects in reply order, logging and
      // skipping null records and returning an empty Vector for a lone null element. The timestamp
      // is read as milliseconds since the epoch by new Date(long). Nothing is translated here:
      // callers turn exceptions other than N2bbException into error.other, and a getAction failure
      // already arrives as error.other.
      n2bbLog.debug("enter");
      
      Vector history = new Vector();
 
      // We got a vector of one ... and it is null   
      if (alertList.length == 1 && alertList[0] == null)
      {
         return history;
      }
      
      for (int j = 0; j < alertList.length; j++)
      {
         if (alertList[j] != null)
         {
            AlertHistoryBean bean = new AlertHistoryBean();
   
            bean.setAlertIdentifier(alertList[j].identifier);
            bean.setAlertPattern(alertList[j].name.name);
            bean.setTimeLogged(new Date(alertList[j].timestamp));
                     
            String actionArray[] = getAction(alertList[j].action);
            
            if (actionArray[0] != null)
               bean.setEmail(actionArray[0]);
                                       
            if (actionArray[1] != null) 
               bean.setSNMP(actionArray[1]);         
   
            bean.setDescription(alertList[j].detail);
   
            history.add(bean);
         }
         else
         {
            n2bbLog.error("list is null at position... " + j);
            n2bbLog.error("  skipping this alert");
         }
      }
      return history;
   }

   // Get alert history identifiers
   public static TreeSet getAlertHistoryIdentifiers() throws N2bbException
   {
      // Returns the identifiers that occur in the history, sorted by a US-locale Collator, with
      // strings the collator judges equal kept once and null entries skipped. NotFound yields an
      // empty set; there is no inner generic handler, so other remote failures reach the outer one
      // and become error.other rather than a list key.
      Collator collator = Collator.getInstance(Locale.US);    
      TreeSet identifiers = new TreeSet( collator );
      
      try
      {
         String ids[] = null;
         try
         {
            ids = getAlertFactory().getAlertHistoryIdentifiers();
         }
   
         catch (N2bbException e)
         {
            throw e;
         }      
         catch (NotFound nf)
         {
            return identifiers;
         }
   
         for (int i=0; i<ids.length; i++)
         {
            if (ids[i] != null)
               identifiers.add(ids[i]);
         }
         return identifiers;
      }
   
      catch (N2bbException e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw e;               
      }      
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   // Get alert history pattern names
   public static TreeSet getAlertHistoryPatterns() throws N2bbException
   {
      // Same handling as getAlertHistoryIdentifiers, applied to the alert names recorded in
      // history.
      Collator collator = Collator.getInstance(Locale.US);    
      TreeSet names = new TreeSet( collator );
      
      try
      {
         String ids[] = null;
         try
         {
            ids = getAlertFactory().getAlertHistoryNames();
         }
         
         catch (N2bbException e)
         {
            throw e;               
         }
         
         catch (NotFound nf)
         {
            return names;
         }
   
         for (int i=0; i<ids.length; i++)
         {
            if (ids[i] != null)
               names.add(ids[i]);
         }
         return names;
      }
   
      catch (N2bbException e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw e;               
      }      
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   public static void saveAlertPattern(AlertPatternBean bean) throws N2bbException
   {
      // Defines a new alert name remotely from the bean's name and pattern, with a
      // DuplicateAlertName reply mapped to error.alertManager.dupAlertPattern. The bean is used
      // inside the inner try, so a null bean ends up as error.genericManager.persistItem rather
      // than the nullData key used by saveAlert.
      n2bbLog.debug("enter");
   
      try
      {
         try
         {
            getAlertFactory().defineAlertName(new AlertName(bean.getName(), bean.getPattern()));
         }
   
         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (DuplicateAlertName e)
         {
            n2bbLog.debug("duplicate pattern name exception - message... " + e.getMessage());

            throw new N2bbException("error.alertManager.dupAlertPattern");
         }
         
         catch (Exception e)
         {
            n2bbLog.error("failed to add alert exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.persistItem");
         }
      }
      
      catch (N2bbException e)
      {
         throw e;
      }
   
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   public static AlertPatternBean getAlertPattern(String name) throws N2bbException
   {
      // Looks up one alert name and returns it as a bean with its type as the pattern; any lookup
      // failure other than N2bbException becomes error.genericManager.persistedVersion.
      n2bbLog.debug("enter");
   
      AlertPatternBean bean = null;
      try
      {
         AlertName aData = new AlertName();
         try
         {
            aData = getAlertFactory().getAlertName(name);
         }

         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (Exception e)
         {
            n2bbLog.error("getAlertPattern failed exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.persistedVersion");
         }
            
         bean = new AlertPatternBean(aData.name, aData.type);
            
         return bean;
      }
   
      catch (N2bbException e)
      {
         throw e;
      }
      
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }
   
   public static void updateAlertPattern(AlertPatternBean bean) throws N2bbException
   {
      // Same fetch-then-replace sequence as updateAlert: the getAlertName result is overwritten,
      // so the lookup only makes a failing name stop the update with
      // error.genericManager.persistedVersion before updateAlertName is called.
      n2bbLog.debug("enter");
      
      try
      {
         AlertName aData = new AlertName();
         
         if (bean == null)
         {
            n2bbLog.error("alertNameBean is null");
               
            throw new N2bbException("error.alertManager.nullData");
         }
         
         try
         {
            aData = getAlertFactory().getAlertName(bean.getName());
         }
   
         catch (N2bbException e)
         {
            throw e;
         }
         
         catch (Exception e)
         {
            n2bbLog.error("getAlertName failed exception - message... " + e.getMessage(), e);

            throw new N2bbException("error.genericManager.persistedVersion");
         }
         
         aData = new AlertName(bean.getName(), bean.getPattern());

         try
         {
            getAlertFactory().updateAlertName(aData);
         }

         catch (N2bbException e)
         {
            throw e;
         }
                  
         catch (Exception e)
         {
            n2bbLog.error("failed to update alert pattern exception - message... " + e.getMessage(), e);
   
            throw new N2bbException("error.genericManager.persistItem");
         }
      }
   
      catch (N2bbException e)
      {
         throw e;
      }
   
      catch (Exception e)
      {
         n2bbLog.error(e.getMessage(), e);
         throw new N2bbException("error.other");               
      }
   }

   public static void deleteAlertPattern(String name)
            throws N2bbException, InUse, NotFound, UnspecifiedException
   {
      // Unlike the other methods, InUse, NotFound and N2bbException reach the caller untranslated,
      // so the caller must handle them itself; UnspecifiedException is logged first and then
      // rethrown unchanged.
      n2bbLog.debug("enter");
   
      try
      {
         getAlertFactory().deleteAlertName(name);                

      }
      catch (UnspecifiedException e)
      {
         n2bbLog.error("UnspecifiedException in deleteAlertName", e);
         throw e;
      }
   }



   public static void main(String[] args)
   {
      
      try
      {
         new AlertManager();
         
         // Command-line check that resolves the factory and prints each alert name to standard
         // output, one per line, exiting with status 1 on any failure.
         Alert lAF = getAlertFactory();
         
   //       Query a list of alert names
         AlertName[] lANArray = lAF.getAlertNames();
   
   //       Run through array and print
         for(int i = 0; i < lANArray.length; i++)
         {
            System.out.println(lANArray[i].name);
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
         System.exit(1);
   
      }      
   }
}
