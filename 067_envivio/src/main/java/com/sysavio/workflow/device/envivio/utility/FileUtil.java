package com.sysavio.workflow.device.envivio.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {
	
    public static boolean validateFileUrl(String urlValue) {
        // The ^ anchor makes find match only at the start, case-sensitively.
        Pattern p = Pattern.compile("^file://");
        Matcher m = p.matcher(urlValue);
        return m.find();
    }

}
