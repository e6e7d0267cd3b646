/*
 * Sets the standard GUI display date format from the date-time settings path by joining the global
 * date format and the global time format with a single space.
 */
package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.util.DateFormatter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DateFormatUpdateListener implements ISettingUpdateListenter {

    private static final Logger LOGGER = Logger.getLogger(DateFormatUpdateListener.class);

    public static final String NEPTUNE_DATE_TIME_PATH = "com.ericsson.cms.neptune.datetime";

    public String getPath() {

        return NEPTUNE_DATE_TIME_PATH;
    }

    public void changed(Map<String, String> setting) {
        String dateFormat = setting.get("global_date_format");
        String timeFormat = setting.get("global_time_format");

        // Both parts must be non-empty. If either is null or empty, the current display format is
        // kept and only a warning is logged. Otherwise "dd/MM/yyyy" and "HH:mm" become "dd/MM/yyyy
        // HH:mm".
        if (StringUtils.isEmpty(dateFormat) || StringUtils.isEmpty(timeFormat)) {
            LOGGER.warn("Get global date format configration failed, the global_date_format =" + dateFormat + "and the global_time_format = " + timeFormat);
            return;
        }
        LOGGER.debug("Update Workflow standard date format: " + dateFormat + " " + timeFormat);
        //Set GUI date format string
        DateFormatter.setStandardDisplayDateFormat(dateFormat + " " + timeFormat);
    }
}
