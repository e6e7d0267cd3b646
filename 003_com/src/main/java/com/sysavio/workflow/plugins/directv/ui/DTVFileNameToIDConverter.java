package com.sysavio.workflow.plugins.directv.ui;

import com.sysavio.workflow.web.repositorybrowser.FileNameToIDConverter;

public class DTVFileNameToIDConverter implements FileNameToIDConverter {
    
    /**
     * Removes file extensions if they exist.  Also removes a trailing _nb or _bb suffix.
     */
    public String convertToID(String fileName) {
        // Only the last dot counts, so "a.b.mpg" becomes "a.b". A name without a dot keeps its
        // full length.
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex == -1) {
            lastIndex = fileName.length();
        }
        
        String fileNameRemovingExtension = fileName.substring(0, lastIndex);

        // Strip a trailing _nb or _bb, ignoring case
		String tempLowerCase = fileNameRemovingExtension.toLowerCase();		
		if(tempLowerCase.endsWith("_nb") || tempLowerCase.endsWith("_bb")) {		    
			// Case is ignored and only one suffix is removed: "Show_NB.mpg" gives "Show", and
			// "x_nb_bb" gives "x_nb".
			return fileNameRemovingExtension.substring(0, fileNameRemovingExtension.length()-3);
		}
        
        return fileNameRemovingExtension;
    }
}
