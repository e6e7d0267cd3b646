/*
 * Chooses a variable loader for a server and provides handleListValues for subclasses.
 * handleListValues folds indexed entries such as "tags[0]" and "tags[1]" into the base variable
 * "tags" as one text value, then removes the indexed entries. The map passed in is changed in
 * place.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.WorkOrderVariable;
import com.sysavio.workflow.core.WorkOrderVariableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * load workorder variables
 * 
 */
public abstract class VariableLoader {
	public static VariableLoader getVariableLoader(CMSServer server) {
		VariableLoader vloader = null;
		// Servers newer than the platform constant get DatabaseVariableLoader; the others get
		// LegacyDatabaseVariableLoader.
		if (server.getVersion() > CMSPlatform.CMS_5_2.getCmsVersion()) {
			vloader = new DatabaseVariableLoader(server); 
		} else {
			vloader = new LegacyDatabaseVariableLoader(server);
		}
		return vloader;
	}
	
	public abstract WorkOrderVariableList getVariables(String processInstanceId);
	
	/**
	 * The first pass counts the indexed entries for each base name. The second pass places each
	 * value at its index and writes the joined list into the base entry. Example: "tags[0]"="a"
	 * and "tags[1]"="b" make an array of size 2, so "tags" becomes "[a, b]" and both indexed keys
	 * are removed.
	 */
	protected void handleListValues(Map<String, WorkOrderVariable> variables) {
        if (variables.isEmpty()) {
            return;
        }
        Set<String> listVariables = new HashSet<>();
        Map<String, Integer> listSize = new HashMap<>();

        // matches list entries such as "name[0]"
        Pattern pattern = Pattern.compile("(.+)\\[([0-9]+)\\]$");

        // The greedy first group keeps everything before the last bracket, so "a[1][2]" has base
        // "a[1]" and index 2.
        for (String name : variables.keySet()) {
            Matcher mached = pattern.matcher(name);
            if (mached.find() && mached.groupCount() == 2) {
                String listVarName = mached.group(1);
                listVariables.add(listVarName);
                listSize.put(listVarName,
                        listSize.containsKey(listVarName) ? new Integer(listSize.get(listVarName) + 1) : new Integer(1));
            }
        }

        List<String> keySetsToRemove = new ArrayList<>();
        for (String varName : listVariables) {
            String[] values = new String[listSize.get(varName)];
            for (String name : variables.keySet()) {
                // startsWith is only a quick filter; the group(1) check ensures "tagsX[0]" is not
                // mixed into "tags".
                if (name.startsWith(varName)) {
                    Matcher mached = pattern.matcher(name);
                    if (mached.find() && mached.groupCount() == 2 && mached.group(1).equals(varName)) {
                        int index = Integer.valueOf(mached.group(2));
                        values[index] = variables.get(name).getVariableValue();
                        keySetsToRemove.add(name);
                    }
                }
            }
            // The base variable must already be in the map; its value is replaced with
            // List.toString of the collected values.
            variables.get(varName).setVariableValue(Arrays.asList(values).toString());
        }

        // Removal waits until the loops end, because removing keys while iterating keySet would
        // throw ConcurrentModificationException.
        for (String keyToRemove : keySetsToRemove) {
            variables.remove(keyToRemove);
        }
    }
}
