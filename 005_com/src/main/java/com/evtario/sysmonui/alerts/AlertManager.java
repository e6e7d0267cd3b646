/*
 * Bridges web-tier beans and a CORBA alert service. Each public method resolves the remote factory
 * through getAlertFactory, makes one or two remote calls, and converts between wire structs
 * (AlertData, AlertName, AlertHistory) and UI beans. The factory reference is cached in a static
 * field after the first successful lookup and narrow, so all methods share it. Remote failures
 * become N2bbException carrying a message key: an N2bbException already thrown is rethrown
 * unchanged, NotFound on list calls yields an empty collection, and other exceptions map to keys
 * such as error.other. Email and SNMP notifications travel as Action entries whose type value is 0
 * or 1.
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

/**
 * Manages Alert objects and alert patterns through a CORBA interface
 * for interacting with the application server.
 */
public class AlertManager {
  /**
   * Shared logger for all static methods; many catch blocks log the cause here before replacing it
   * with a message-key exception, so the original stack trace survives only in this log.
   */
  private static Log n2bbLog = LogFactory.getLog(AlertManager.class);
  /**
   * Cached remote factory; stays null until getAlertFactory completes a lookup and narrow, and
   * stays null after a failure so the next call tries again.
   */
  private static Alert alertFactory = null;

  /**
   * Lazily resolves the "Alerts" entry at the root naming level through OrbManager, narrows it to
   * Alert and caches it; later calls return the cached reference without touching the naming
   * service. Each stage fails with its own key: findFactory for a lookup error or null object,
   * narrowFactory when narrowing throws, factoryNotInitialized when narrowing returns null.
   */
  private static Alert getAlertFactory() throws N2bbException {
    n2bbLog.debug("enter");
    if (alertFactory == null) {
      org.omg.CORBA.Object obj = null;
      try {
        NameComponent[] nc = new NameComponent[1];
        nc[0] = new NameComponent("Alerts","");
        obj = OrbManager.getInstance().getRootLevelObject(nc);
      } catch (N2bbException e) {
        n2bbLog.error("failed to get alert factory - message... " + e.getMessage(), e);
        throw e;
      } catch (Exception e) {
        n2bbLog.error("failed to get alert factory - message... " + e.getMessage(), e);
        throw new N2bbException("error.corba.findFactory");
      }
      // A lookup that returns null without throwing is reported with the same key as a lookup that
      // threw.
      if (obj == null) {
        throw new N2bbException("error.corba.findFactory");
      }
      try {
        alertFactory = AlertHelper.narrow(obj);
      } catch (Exception e) {
        // Reset explicitly so a failed narrow never leaves a value cached for later callers.
        alertFactory = null;
        n2bbLog.error("failed to narrow alert factory - message... " + e.getMessage(), e);
        throw new N2bbException("error.corba.narrowFactory");
      }
      if (alertFactory == null) {
        n2bbLog.error("alertFactory is null");
        throw new N2bbException("error.corba.factoryNotInitialized");
      }
    }

    return alertFactory;
  }


  // list all alerts
  public static Vector listAlerts() throws N2bbException {
    // Returns AlertDataBean objects converted from the server's AlertData list. A NotFound reply
    // gives an empty Vector, and entries that are null or fail conversion are logged and skipped,
    // so the result can be shorter than the server's list.
    n2bbLog.debug("enter");
    // get list from factory
    Vector alertVector = new Vector();
      try {
        AlertData[] alertList = (AlertData[])null;
        try {
          alertList = getAlertFactory().listAlerts();
        } catch(N2bbException e) {
          throw e;
        } catch (NotFound nf) {
          return alertVector;
        } catch (Exception e) {
          n2bbLog.error("failed to list alerts exception - message... " + e.getMessage(), e);
          throw new N2bbException("error.genericManager.retrieveList");
        }

        // A one-element array whose only entry is null is treated as empty and logs nothing; nulls
        // inside any other array are logged one by one below.
        if (alertList.length == 1 && alertList[0] == null) {
          ;
        } else {
          for (int j=0; j<alertList.length; j++) {
            if (alertList[j] != null) {
              try {
                // convertDataToBean throws N2bbException for an AlertData with a null
                // sub-structure; catching it here keeps one bad entry from aborting the whole
                // list.
                alertVector.add(convertDataToBean(alertList[j]));
              } catch (N2bbException e) {
                n2bbLog.error("failed to get an alert exception - message... " + e.getMessage(), e);
                n2bbLog.error("  skipping this alert");
              }
            } else {
              n2bbLog.error("alertData is null at position... " + j);
              n2bbLog.error("  skipping this alert");
            }
          }
        }
      }
      catch(N2bbException e) {
        n2bbLog.error("n2bb exception - message... " + e.getMessage(), e);
        throw e;
      }

      catch(Exception e) {
        // Catches unchecked exceptions outside the per-entry handling, for example a null array
        // returned by the server, and maps them to error.other.
        n2bbLog.error(e.getMessage(), e);
        throw new N2bbException("error.other");
      }

    return alertVector;
  }

  // get a TreeMap of names and types of alert patterns
  public static TreeMap getAlertPatternMap() throws N2bbException {
    n2bbLog.debug("enter");
    // get sorted order based on locale collation rules
    Collator collatorApp = Collator.getInstance(Locale.US);
    TreeMap map = new TreeMap(collatorApp);

      // get list from factory
      try {
        AlertName[] names;
        try {
          // Remote failures other than NotFound or N2bbException become
          // error.genericManager.retrieveList without logging here; the outer handler logs every
          // rethrown N2bbException.
          names = getAlertFactory().getAlertNames();
        } catch (NotFound nf) {
          return map;
        } catch (N2bbException e) {
          throw e;
        } catch (Exception e) {
          throw new N2bbException("error.genericManager.retrieveList");
        }

        if (names.length == 1 && names[0] == null) {
          ;
        } else {
          for (int j=0; j<names.length; j++) {
            // A null element in any array other than the single-null case raises
            // NullPointerException here, which the outer handler reports as error.other.
            map.put(names[j].name, names[j].type);
          }
        }
      }
    catch (N2bbException e) {
      n2bbLog.error(e.getMessage(), e);
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }

    return map;
  }

  // get a Vector of names and types of alert patterns
  public static Vector getAlertPatterns() throws N2bbException {
    // Same remote call as getAlertPatternMap, but keeps the server's order and repeated names,
    // wrapping each name/type pair in an AlertPatternBean.
    n2bbLog.debug("enter");
    Vector namesV = new Vector();

    try {
      AlertName[] names;
      try {
        names = getAlertFactory().getAlertNames();
      }
      catch (NotFound nf) {
        return namesV;
      }
      catch(N2bbException e) {
        throw e;
      } catch (Exception e) {
        n2bbLog.error("failed to list alert patterns exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.retrieveList");
      }
      if (names.length == 1 && names[0] == null) {
        ;
      } else {
        for (int j=0; j<names.length; j++) {
          namesV.add(new AlertPatternBean(names[j].name, names[j].type));
        }
      }
    }
    catch(N2bbException e) {
      n2bbLog.error(e.getMessage(), e);
      throw e;
    }
    catch(Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
    return namesV;
  }

  // add a new alert object to the list
  public static void saveAlert(AlertDataBean bean)
         throws N2bbException {
    // Converts the bean to wire form and asks the server to define it as a new configuration. A
    // DuplicateAlert reply becomes error.alertManager.dupAlert and is logged only at debug level;
    // any other remote failure becomes error.genericManager.persistItem.
    n2bbLog.debug("enter");

    AlertData aData = new AlertData();
    try {
      // A null bean is rejected before any remote call; the outer catch rethrows this
      // N2bbException unchanged.
      if (bean == null) {
        n2bbLog.error("alertBean is null");
        throw new N2bbException("error.alertManager.nullData");
      } else {
        // convert bean to data
        try {
          aData = convertBeanToData(bean);
        } catch(N2bbException e) {
          throw e;
        }
      }

      try {
        getAlertFactory().defineAlertConfiguration(aData);
        return;
      } catch(N2bbException e) {
        throw e;
      } catch (DuplicateAlert e) {
        n2bbLog.debug("duplicate alert identifier exception - message... " + e.getMessage());
        throw new N2bbException("error.alertManager.dupAlert");
      } catch (Exception e) {
        n2bbLog.error("failed to add alert exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistItem");
      }
    }
    catch(N2bbException e) {
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }


  // get an alert configuration from the factory
  public static AlertDataBean getAlert(String alertIdentifier)
           throws N2bbException {
    // Fetches one configuration by identifier and converts it. Any remote failure, including an
    // unknown identifier, becomes error.genericManager.persistedVersion rather than a null or
    // empty result.
    n2bbLog.debug("enter");
    AlertDataBean bean = null;
    AlertData aData = new AlertData();

    try {
      // get alert object from factory by id
      try {
        aData = getAlertFactory().getAlertDetail(alertIdentifier);
      } catch(N2bbException e) {
        throw e;
      } catch(Exception e) {
        n2bbLog.error("getAlertDetail failed exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistedVersion");
      }
    }
    catch (N2bbException e) {
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }

    // Conversion runs outside the remote try block, so its error.other exception reaches the
    // caller directly without being logged again here.
    try {
      // convert data to bean
        bean = convertDataToBean(aData);
    } catch(N2bbException e) {
      throw e;
    }

    return bean;
  }

  // update an alert object to the list
  public static void updateAlert(AlertDataBean bean)
          throws N2bbException {
    // Requires the alert to exist on the server before sending the update: if getAlertDetail
    // fails, error.genericManager.persistedVersion is thrown and nothing is written.
    n2bbLog.debug("enter");

    AlertData aData = new AlertData();
    try {
      if (bean == null) {
        n2bbLog.error("alertBean is null");
        throw new N2bbException("error.alertManager.nullData");
      }

      try {
        aData = getAlertFactory().getAlertDetail(bean.getAlertIdentifier());
      } catch(N2bbException e) {
        throw e;
      } catch (Exception e) {
        n2bbLog.error("getAlertDetail failed exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistedVersion");
      }

      // convert bean to data
      try {
        // The fetched AlertData is discarded; the update carries only what convertBeanToData
        // builds from the bean, including the empty pattern type it always sets.
        aData = convertBeanToData(bean);
      } catch(N2bbException e) {
        throw e;
      }

      try {
        getAlertFactory().updateAlertConfiguration(aData);
        return;
      } catch(N2bbException e) {
        throw e;
      } catch (Exception e) {
        n2bbLog.error("failed to update alert exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistItem");
      }
    }
    catch(N2bbException e) {
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }

  // delete an alert object from the list
  public static void deleteAlert(String alertIdentifier)
          throws N2bbException {
    // Deletes by identifier in one remote call. Every remote failure maps to
    // error.genericManager.deleteItem and is logged twice: once with the cause, once by the outer
    // handler.
    n2bbLog.debug("enter");
    try {
        try {
          getAlertFactory().deleteAlertConfiguration(alertIdentifier);
          return;
        } catch(N2bbException e) {
          throw e;
        } catch (Exception e) {
          n2bbLog.error("failed to update alert exception - message... " + e.getMessage(), e);
          throw new N2bbException("error.genericManager.deleteItem");
        }
    }
    catch(N2bbException e) {
      n2bbLog.error("n2bb exception - message... " + e.getMessage(), e);
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }


/****************************************************************************/
// utility methods

  // convert AlertData object to AlertDataBean object
  private static AlertDataBean convertDataToBean(AlertData aData)
                 throws N2bbException {
    // Copies the identifier, pattern name and the two Hertz count/seconds pairs into a new
    // AlertDataBean, then splits the action array into email and SNMP details. A null name,
    // threshold, frequency or action raises NullPointerException, reported as error.other.
    n2bbLog.debug("enter");

    AlertDataBean bean = new AlertDataBean();
    try {
      // get alert object from data holder object
      bean.setAlertIdentifier(aData.identifier);
      bean.setAlertPattern(aData.name.name);
      bean.setThresholdCount(aData.threshold.count);
      bean.setThresholdSecs(aData.threshold.seconds);
      bean.setFrequencyCount(aData.frequency.count);
      bean.setFrequencySecs(aData.frequency.seconds);
      String[] actionArray = getAction(aData.action);
      // The email and SNMP setters are skipped when no such action exists, so the bean keeps
      // whatever default it gives those properties.
      if (actionArray[0] != null) {
        bean.setEmail(actionArray[0]);
      }
      if (actionArray[1] != null) {
        bean.setSNMP(actionArray[1]);
      }
    } catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }

    return bean;
  }

  // convert AlertDataBean object to AlertData object
  private static AlertData convertBeanToData(AlertDataBean bean)
              throws N2bbException {
      // Builds the wire struct from the bean. The pattern becomes an AlertName, threshold and
      // frequency become Hertz count/seconds pairs, and email and SNMP become up to two Action
      // entries.
      n2bbLog.debug("enter");
      AlertData aData = new AlertData();
      try {
        // set the properties of the AlertData object including its members
        aData.identifier = bean.getAlertIdentifier();

        AlertName alertName = new AlertName();
        alertName.name = bean.getAlertPattern();
        // The bean carries no pattern type, so the type is always set to an empty string.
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
        // Blank or whitespace-only details are omitted. For example, email " " with SNMP "host1"
        // yields a one-element array holding a type-1 Action, and two blanks give an empty array,
        // not null.
        if (email != null && !email.trim().equals("")) {
          n2bbLog.debug("email... '" + email + "'");
          // Type value 0 marks email, matching the split done in getAction.
          ActionType actionType = ActionType.from_int(0);
          Action action = new Action();
          action.type = actionType;
          action.detail = email;
          actions.addElement(action);
        }
        if (snmp != null && !snmp.trim().equals("")) {
          n2bbLog.debug("snmp... '" + snmp + "'");
          // Type value 1 marks SNMP, matching the split done in getAction.
          ActionType actionType = ActionType.from_int(1);
          Action action = new Action();
          action.type = actionType;
          action.detail = snmp;
          actions.addElement(action);
        }

        n2bbLog.debug("actions vector... " + actions);
        // The typed, pre-sized array makes toArray return Action[], so the cast succeeds; the
        // no-argument toArray would return Object[].
        Action[] actionArray = new Action[actions.size()];
        actionArray = (Action[])actions.toArray(actionArray);
        n2bbLog.debug("actions array... " + actionArray);
        aData.action = actionArray;

      } catch (Exception e) {
        n2bbLog.error(e.getMessage(), e);
        throw new N2bbException("error.other");
      }

      return aData;
  }

  // split a list of actions into its email and SNMP details
  private static String[] getAction(Action[] actions)
                 throws N2bbException {
    // Returns the two-element array {email, snmp}. Each is null when no action of that type
    // exists, a later action of the same type overwrites an earlier one, and other type values are
    // ignored. A null array or element raises an exception reported as error.other.
    String email = null;
    String snmp = null;
    try {
      for (int i=0; i<actions.length; i++) {
        if (actions[i].type.value() == 0) {
          email = actions[i].detail;
        } else if (actions[i].type.value() == 1) {
          snmp = actions[i].detail;
        }
      }
      String[] actionArray = {email, snmp};
      return actionArray;
    } catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }

  // list all alert history matching filter
  public static Vector listAlertHistory(java.util.Date start, java.util.Date end,
                                        String identifier, String alertPattern,
                                        String action)
      throws N2bbException {
    // Builds an AlertHistoryFilter from whichever arguments are non-null and asks the server for
    // matching history; with all five null it delegates to the unfiltered overload instead.
    n2bbLog.debug("enter");
    n2bbLog.debug("start... " + start);
    n2bbLog.debug("end... " + end);
    n2bbLog.debug("identifier... " + identifier);
    n2bbLog.debug("alertPattern... " + alertPattern);
    n2bbLog.debug("action... " + action);

    // check for no filter
    if (start == null && end == null && identifier == null && alertPattern == null && action == null) {
      return listAlertHistory();
    }

    // get list from factory
    try {
      AlertHistory[] alertList = (AlertHistory[]) null;
      // build the filter object
      AlertHistoryFilter ahf = new AlertHistoryFilter();

      // Dates are sent as milliseconds from Date.getTime; a missing bound is sent as -1.
      if (start == null) {
        ahf.start = -1;
      } else {
        ahf.start = start.getTime();
      }

      if (end == null) {
        ahf.end = -1;
      } else {
        ahf.end = end.getTime();
      }

      // Null string criteria leave the filter fields as the AlertHistoryFilter constructor set
      // them.
      if (identifier != null) {
        ahf.identifier = identifier;
      }

      if (alertPattern != null) {
        ahf.name = alertPattern;
      }

      if (action != null) {
        ahf.action = action;
      }

      try {
        n2bbLog.debug("getting alert history");
        alertList = getAlertFactory().getAlertHistoryWithFilter(ahf);
        n2bbLog.debug("got alert history");
      } catch (N2bbException e) {
        n2bbLog.error(e.getMessage(), e);
        throw e;
      } catch (NotFound nf) {
        n2bbLog.debug("no alert history");
        return new Vector();
      } catch (NO_RESPONSE e) {
        n2bbLog.error(e.getMessage(), e);
        throw new N2bbException ("error.corba.timeout");
      } catch (IMP_LIMIT e) {
        // An IMP_LIMIT whose message contains "timeout" in any case, such as "Request Timeout",
        // becomes ClientTimeoutException; any other IMP_LIMIT is wrapped, with its cause, under
        // error.genericManager.retrieveList.
        if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("timeout") != -1) {
          throw new ClientTimeoutException();
        }
        throw new N2bbException ("error.genericManager.retrieveList", e);
      } catch (Exception e) {
        n2bbLog.error("failed to list history exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.retrieveList");
      }

      n2bbLog.debug("populating alert history vector");
      // iterate through alerts and add them to the vector
      return populateHistoryVector(alertList);
    }

    catch(N2bbException e) {
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }

  // list all alert history
  public static Vector listAlertHistory()
      throws N2bbException {
    // Unfiltered history. Errors map as in the filtered overload, except that IMP_LIMIT gets no
    // timeout check and falls to the generic retrieveList key.
    n2bbLog.debug("enter");

    try {
      AlertHistory[] alertList =(AlertHistory[])null;

      try {
        alertList = getAlertFactory().getAlertHistory();
      }
      catch(N2bbException e) {
        throw e;
      }
      catch (NotFound nf) {
        return new Vector();
      }
      catch(NO_RESPONSE e) {
        n2bbLog.error(e.getMessage(), e);
        throw new N2bbException ("error.corba.timeout");
      } catch (Exception e) {
        n2bbLog.error("failed to list history exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.retrieveList");
      }

      // iterate through alerts and add them to the vector
      return populateHistoryVector(alertList);
    }
    catch(N2bbException e) {
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }

  // iterate through alert history list and add them to the vector
  private static Vector populateHistoryVector(AlertHistory[] alertList) throws Exception {
    // Shared by both listAlertHistory overloads: turns each non-null AlertHistory into an
    // AlertHistoryBean, treating a single-null array as empty and logging and skipping other
    // nulls.
    n2bbLog.debug("enter");

    Vector history = new Vector();

    if (alertList.length == 1 && alertList[0] == null) {
      ;
    } else {
      for (int j=0; j<alertList.length; j++) {
        if (alertList[j] != null) {
          AlertHistoryBean bean = new AlertHistoryBean();
          bean.setAlertIdentifier(alertList[j].identifier);
          bean.setAlertPattern(alertList[j].name.name);
          // The timestamp is passed to Date(long), so it is read as milliseconds since the epoch.
          bean.setTimeLogged(new java.util.Date(alertList[j].timestamp));
          // A failure in getAction throws N2bbException out of this method, and both callers
          // rethrow it unchanged.
          String[] actionArray = getAction(alertList[j].action);
          if (actionArray[0] != null) {
            bean.setEmail(actionArray[0]);
          }
          if (actionArray[1] != null) {
            bean.setSNMP(actionArray[1]);
          }
          bean.setDescription(alertList[j].detail);
          history.add(bean);
        } else {
          n2bbLog.error("list is null at position... " + j);
          n2bbLog.error("  skipping this alert");
        }
      }
    }
    return history;
  }

  /**
   * Returns the identifiers recorded in alert history as a set sorted by US collation; nulls are
   * dropped and repeats collapse. NotFound gives an empty set, while other remote failures reach
   * the outer handler as error.other, not retrieveList.
   */
  public static TreeSet getAlertHistoryIdentifiers()
      throws N2bbException {
    // get sorted order based on locale collation rules
    Collator collator = Collator.getInstance(Locale.US);
    TreeSet identifiers = new TreeSet(collator);

    // get list from factory
    try {
      String[] ids = (String[])null; ;

      try {
        ids = getAlertFactory().getAlertHistoryIdentifiers();
      }
      catch(N2bbException e) {
        throw e;
      }
      catch(NotFound nf) {
        return identifiers;
      }

        for (int i=0; i<ids.length; i++) {
          if (ids[i] != null) {
            identifiers.add(ids[i]);
          }
        }
    }

    catch (N2bbException e) {
      n2bbLog.error(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
    return identifiers;
  }

  /**
   * Same as getAlertHistoryIdentifiers, but for the pattern names recorded in history.
   */
  public static TreeSet getAlertHistoryPatterns()
      throws N2bbException {
    // get sorted order based on locale collation rules
    Collator collator = Collator.getInstance(Locale.US);
    TreeSet names = new TreeSet(collator);

    // get list from factory
    try {
      String[] ids = (String[])null; ;

      try {
        ids = getAlertFactory().getAlertHistoryNames();
      }
      catch(N2bbException e) {
        throw e;
      }
      catch(NotFound nf) {
        return names;
      }

        for (int i=0; i<ids.length; i++) {
          if (ids[i] != null) {
            names.add(ids[i]);
          }
        }
    }
    catch (N2bbException e) {
      n2bbLog.error(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }

    return names;
  }



  // add a new alert pattern to the list
  public static void saveAlertPattern(AlertPatternBean bean)
         throws N2bbException {
    // Defines a new pattern from the bean's name and pattern strings. A DuplicateAlertName reply
    // becomes error.alertManager.dupAlertPattern, and any other failure inside the inner block,
    // including a null bean, becomes error.genericManager.persistItem.
    n2bbLog.debug("enter");

    try {
        try {
          getAlertFactory().defineAlertName(new AlertName(bean.getName(), bean.getPattern()));
          return;
        } catch(N2bbException e) {
          throw e;
        } catch (DuplicateAlertName e) {
          n2bbLog.debug("duplicate pattern name exception - message... " + e.getMessage());
          throw new N2bbException("error.alertManager.dupAlertPattern");
        } catch (Exception e) {
          n2bbLog.error("failed to add alert exception - message... " + e.getMessage(), e);
          throw new N2bbException("error.genericManager.persistItem");
        }
    }
    catch(N2bbException e) {
      throw e;
    }

    catch (Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }


  // get an alert pattern from the factory
  public static AlertPatternBean getAlertPattern(String name)
           throws N2bbException {
    // Looks up one pattern by name. Any failure, including an unknown name, becomes
    // error.genericManager.persistedVersion.
    n2bbLog.debug("enter");
    AlertPatternBean bean = null;

    try {
      AlertName aData = new AlertName();

      // get alert pattern object from factory by name
      try {
        aData = getAlertFactory().getAlertName(name);
      } catch(N2bbException e) {
        throw e;
      } catch(Exception e) {
        n2bbLog.error("getAlertPattern failed exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistedVersion");
      }

      // convert name to bean
      bean = new AlertPatternBean(aData.name, aData.type);

      return bean;
    }

    catch(N2bbException e) {
      throw e;
    }

    catch(Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }

  // update an alert pattern object
  public static void updateAlertPattern(AlertPatternBean bean)
          throws N2bbException {
    // Confirms the pattern exists via getAlertName before replacing it. The fetched value is then
    // discarded, and a new AlertName built from the bean is sent.
    n2bbLog.debug("enter");
    try {
      AlertName aData = new AlertName();

      if (bean == null) {
        n2bbLog.error("alertNameBean is null");
        throw new N2bbException("error.alertManager.nullData");
      }

      // check for presence of alert pattern in factory
      try {
        aData = getAlertFactory().getAlertName(bean.getName());
      } catch(N2bbException e) {
        throw e;
      } catch (Exception e) {
        n2bbLog.error("getAlertName failed exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistedVersion");
      }

      // create AlertName object
      aData = new AlertName(bean.getName(), bean.getPattern());

      try {
        getAlertFactory().updateAlertName(aData);
        return;
      } catch(N2bbException e) {
        throw e;
      } catch (Exception e) {
        n2bbLog.error("failed to update alert pattern exception - message... " + e.getMessage(), e);
        throw new N2bbException("error.genericManager.persistItem");
      }
    }

    catch(N2bbException e) {
      throw e;
    }

    catch(Exception e) {
      n2bbLog.error(e.getMessage(), e);
      throw new N2bbException("error.other");
    }
  }

  // delete an alert pattern object from the list
  public static void deleteAlertPattern(String name)
          throws N2bbException, InUse, NotFound, UnspecifiedException {
    // Unlike the other methods, passes the server's InUse, NotFound and UnspecifiedException
    // straight to the caller without mapping them to message keys. Only UnspecifiedException is
    // logged here, and factory resolution can still throw N2bbException.
    n2bbLog.debug("enter");
    try {
      getAlertFactory().deleteAlertName(name);
    } catch (UnspecifiedException e) {
      n2bbLog.error("UnspecifiedException in deleteAlertName", e);
      throw e;
    }
  }

/****************************************************************************/

  // main entry point for testing
  public static void main(String[] args) {
    // Standalone check: resolves the factory, prints each pattern name to standard output, and
    // exits with status 1 on any failure.
    try {
      new AlertManager();
      Alert alert = getAlertFactory();
      AlertName[] names = alert.getAlertNames();
      for (int i=0; i<names.length; i++) {
        System.out.println(names[i].name);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
