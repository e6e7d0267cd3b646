/*
 * Holds one alert: an identifier, a pattern, a threshold and a frequency, and optional email and
 * SNMP targets. The threshold and the frequency are each a count paired with a span in seconds.
 * The String getters return "" in place of null, so callers can call equals on the result without
 * a null check, as AlertAction does for email and SNMP. The two formatted getters hand each count
 * and seconds pair to SMUtility for display.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.sysmonui.util.SMUtility;

/**
 * Description: An "Alert" object
 *
 **/


public class AlertDataBean
{
    /**
     * The String fields stay null until set, and the int fields default to 0.
     */
    private String alertIdentifier = null;
    private String alertPattern = null;
    private int thresholdCount;
    /**
     * Holds a total in seconds. AlertAction builds it from hours, minutes and seconds, so 1 h 2
     * min 5 s becomes 3725.
     */
    private int thresholdSecs;
    private int frequencyCount;
    private int frequencySecs;
    private String email = null;
    private String snmp = null;

    public AlertDataBean()
    {
    }


    public String getAlertIdentifier(){
       return (alertIdentifier == null ? "" : alertIdentifier);
    }
    public String getAlertPattern(){
       return (alertPattern == null ? "" : alertPattern);
    }
    public int getThresholdCount() {
        return thresholdCount;
    }
    public int getThresholdSecs() {
        return thresholdSecs;
    }
    public int getFrequencyCount() {
        return frequencyCount;
    }
    public int getFrequencySecs() {
        return frequencySecs;
    }
    public String getEmail() {
       return (email == null ? "" : email);
    }
    /**
     * A null stored through setSNMP comes back as "", so an unset target and an empty one look the
     * same.
     */
    public String getSNMP() {
        return (snmp == null ? "" : snmp);
    }

    public void setAlertIdentifier(String alertIdentifier) {
       this.alertIdentifier = alertIdentifier;
    }
    public void setAlertPattern(String alertPattern) {
       this.alertPattern = alertPattern;
    }
    public void setThresholdCount(int thresholdCount) {
        this.thresholdCount = thresholdCount;
    }
    public void setThresholdSecs(int thresholdSecs) {
        this.thresholdSecs = thresholdSecs;
    }
    public void setFrequencyCount(int frequencyCount) {
        this.frequencyCount = frequencyCount;
    }
    public void setFrequencySecs(int frequencySecs) {
        this.frequencySecs = frequencySecs;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setSNMP(String snmp) {
        this.snmp = snmp;
    }

    /**
     * Passes the threshold count and seconds to the same formatter used for frequency.
     */
    public String getFormattedThreshold()
    {
        return SMUtility.formatAlertFrequency(getThresholdCount(), getThresholdSecs());
    }
    public String getFormattedFrequency()
    {
        return SMUtility.formatAlertFrequency(getFrequencyCount(), getFrequencySecs());
    }


}
