package com.evtario.AlertsModule;

/**
 * The alert factory of the CORBA alert server (name "Alerts" in the Name Service): alert
 * configurations, alert names (patterns) and the history of raised alerts. The operations
 * travel over IIOP through {@link AlertHelper#narrow}.
 */
public interface Alert
{
   AlertData[] listAlerts() throws NotFound;

   AlertData getAlertDetail(String identifier) throws NotFound;

   void defineAlertConfiguration(AlertData data) throws DuplicateAlert;

   void updateAlertConfiguration(AlertData data) throws NotFound;

   void deleteAlertConfiguration(String identifier) throws NotFound;

   AlertName[] getAlertNames() throws NotFound;

   AlertName getAlertName(String name) throws NotFound;

   void defineAlertName(AlertName name) throws DuplicateAlertName;

   void updateAlertName(AlertName name) throws NotFound;

   void deleteAlertName(String name) throws InUse, NotFound, UnspecifiedException;

   AlertHistory[] getAlertHistory() throws NotFound;

   AlertHistory[] getAlertHistoryWithFilter(AlertHistoryFilter filter) throws NotFound;

   String[] getAlertHistoryIdentifiers() throws NotFound;

   String[] getAlertHistoryNames() throws NotFound;
}
