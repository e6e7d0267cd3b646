package com.evtario.sysmonui.util;

public class SMUtility {
    /**
     * Splits totSeconds into hours, minutes and seconds. For example, count 4 and 3725 seconds
     * give "4 per 1 Hrs 2 Mins 5 Secs ". Any exception yields "display error" instead of being
     * thrown.
     */
    public static String formatAlertFrequency(int count, int totSeconds) {
        try {
            int secs=0;
            int mins=0;
            int hrs=0;
            hrs = totSeconds / 3600;
            int minSec = totSeconds % 3600;
            // A remainder of 0 to 59 is seconds only. Minutes are split out only from 60 up.
            if (minSec == 0) {
                // totSeconds was exactly at hours
            } else if (minSec > 59) {
                // totSeconds at hours with some minutes left
                mins = minSec / 60;
                secs = minSec % 60;
            } else {
                // totSeconds had less than one minute, so minsec is seconds
                secs = minSec;
            }
            
            // build the return string
            String output = count + " per " + hrs + " Hrs " + mins + " Mins " + secs + " Secs ";
            return(output);
        } catch (Exception e) {
            return("display error");
        }
    }
}
