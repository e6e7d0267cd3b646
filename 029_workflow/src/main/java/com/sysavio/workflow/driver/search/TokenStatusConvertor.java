/*
 * Converts process statuses to and from fixed integer codes 0 through 8, and builds a
 * comma-separated list of those codes from status names. The array and the map list the nine
 * statuses in the same order, so getOrdinalFromStatus and getStatusFromOrdinal undo each other.
 * The ACTIVE name expands to the codes for CREATED, RUNNING and BUSY.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.ProcessStatus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TokenStatusConvertor {
    private static ProcessStatus[] processStatusArray = new ProcessStatus[]{ProcessStatus.CREATED, ProcessStatus.RUNNING,
                                                         ProcessStatus.ERROR, ProcessStatus.PAUSED,
                                                         ProcessStatus.QUEUED, ProcessStatus.CANCELLED,
                                                         ProcessStatus.COMPLETED, ProcessStatus.BUSY, ProcessStatus.BRANCHED};
    private static Map<ProcessStatus, Integer> processStatusMap = new EnumMap<ProcessStatus, Integer>(ProcessStatus.class);
    static {
        processStatusMap.put(ProcessStatus.CREATED, 0);
        processStatusMap.put(ProcessStatus.RUNNING, 1);
        processStatusMap.put(ProcessStatus.ERROR, 2);
        processStatusMap.put(ProcessStatus.PAUSED, 3);
        processStatusMap.put(ProcessStatus.QUEUED, 4);
        processStatusMap.put(ProcessStatus.CANCELLED, 5);
        processStatusMap.put(ProcessStatus.COMPLETED, 6);
        processStatusMap.put(ProcessStatus.BUSY, 7);
        processStatusMap.put(ProcessStatus.BRANCHED,8);
    }

    
    /**
     * Example: ["active", "error"] gives "0,1,7,2". Duplicate codes are kept, and an empty list
     * gives an empty string.
     */
    public static String getStatusPredicate(List<Object> tokenStatus) {
        List<Integer> statusParams = new ArrayList<Integer>();
        for (Object obj: tokenStatus) {
            String status = obj.toString();
            if (ProcessStatus.ACTIVE.toString().equalsIgnoreCase(status)) {
                statusParams.add(0);
                statusParams.add(1);
                statusParams.add(7);
            } else {
                statusParams.add(getOrdinalFromStatus(status));
            }
        }
        return StringUtils.join(statusParams, ",");
    }
    
    /**
     * Case is ignored because the name is upper-cased with Locale.ROOT. An unknown name makes
     * valueOf throw IllegalArgumentException. A known status with no code, such as ACTIVE, also
     * throws one, with the name as its message.
     */
    public static int getOrdinalFromStatus(String status) {
        ProcessStatus processStatus = ProcessStatus.valueOf(status.toUpperCase(Locale.ROOT));
        Integer statusOrdinal = processStatusMap.get(processStatus);
        if (statusOrdinal != null) {
            return statusOrdinal;
        } else {
            throw new IllegalArgumentException(status);
        }
    }
    
    public static ProcessStatus getStatusFromOrdinal(int statusOrdinal) {
        // The bounds match the nine-element array, so 8 gives BRANCHED and any other value throws
        // instead of indexing past the array.
        if (statusOrdinal >= 0 && statusOrdinal <= 8) {
            return processStatusArray[statusOrdinal];
        } else {
            throw new IllegalArgumentException("statusOrdinal must be 0-8, but the argument is" + statusOrdinal);
        }
    }
}
