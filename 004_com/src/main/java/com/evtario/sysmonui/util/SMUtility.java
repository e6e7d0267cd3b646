/*
 * Static helper that splits a span of seconds into hours, minutes and seconds for display.
 */
package com.evtario.sysmonui.util;

public class SMUtility
{

	public static String formatAlertFrequency(int count, int totSeconds)
	{
		try {
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			String output = null;
	
			hours = totSeconds / 3600;
			int secsLeft = totSeconds % 3600;
			// 3725 seconds gives 1 hour and a remainder of 125, which becomes 2 Mins 5 Secs.
			if (secsLeft != 0) {
				if (secsLeft > 59) {
					minutes = secsLeft/60;
					seconds = secsLeft % 60;
				} else
					seconds = secsLeft;
			}
			output = count + " per " + hours + " Hrs " + minutes + " Mins " + seconds + " Secs ";
			return output;
		} catch (Exception e) {
			return "display error";
		}			
	}
		
}
