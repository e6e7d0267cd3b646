package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.driver.HazelcastNodeIdFinder;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * Generate and format 18-digit IDs. The id is the current time in
 * milliseconds, followed by the id type and the node id.
 * */


public class IdGeneratorTimerImpl implements IEntityIdGenerator
{

	// the 13 digits represent timestamp.
	static final int PREDEFINED_TIMESTAMP_LENGTH = 13;

	// the last timestamp handed out, so each id gets a later one.
	private static long lastTimestamp = 0L;

	/**
	 * 
	 * 
	 * @see com.sysavio.workflow.driver.internal.IEntityIdGenerator#newTemplateId()
	 */
	public synchronized String newTemplateId()
	{
	    return generateUniqueId(WORKFLOW_ID_TEMPLATE);
	}

	/**
	 * 
	 * @see com.sysavio.workflow.driver.internal.IEntityIdGenerator#newProcessId()
	 */
	public synchronized String newProcessId()
	{
	    return generateUniqueId(WORKFLOW_ID_PROCESS);
	}

	/**
	 * Millisecond time, type code, then node id padded to 3, e.g. 1234567890123 + 02 + 007 gives
	 * 123456789012302007.
	 */
	private static synchronized String generateUniqueId(String idType){
        String nodeId = StringUtils.leftPad(HazelcastNodeIdFinder.getNodeId(), 3, '0');
        long wfsUniqueId = System.currentTimeMillis();
        if (wfsUniqueId <= lastTimestamp) {
            wfsUniqueId = lastTimestamp + 1;
        }
        lastTimestamp = wfsUniqueId;
        return wfsUniqueId + idType + nodeId;

	}

	@Override
	public String tidyId(long id) {
		// Left-pads with zeros to 18; longer ids are returned unchanged.
		return  StringUtils.leftPad(String.valueOf(id), WORKFLOW_ID_LENGTH, '0');
	}

	@Override
	public String tidyId(String id) {
		return  StringUtils.leftPad(id, WORKFLOW_ID_LENGTH, '0');
	}

   @Override
    public Boolean isValid(String id)
    {

        Boolean isTimerId = false;
        if (StringUtils.isBlank(id)) 
            return isTimerId;
        
        // Reads the first 13 characters as the timestamp; a shorter or non-numeric id is not valid.
        if (id.length() < PREDEFINED_TIMESTAMP_LENGTH
                || !StringUtils.isNumeric(id.substring(0, PREDEFINED_TIMESTAMP_LENGTH)))
            return isTimerId;
        Long timeStamp = Long.valueOf((id.substring(0, PREDEFINED_TIMESTAMP_LENGTH)));
        Calendar timeFromId = Calendar.getInstance();
        timeFromId.setTimeInMillis(timeStamp);
        Calendar javaTime = Calendar.getInstance();
        // Compares against 1 January 1970 at the current time of day, since set leaves the time
        // fields unchanged.
        javaTime.set(1970, 0, 1);
        if (id.length() == WORKFLOW_ID_LENGTH && timeFromId.after(javaTime)) {
            isTimerId = true;
        }
        
        return isTimerId;
    }
}
