package com.sysavio.workflow.webservice.filesubsystem.messagehandler.filename;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.AbstractMessageHandler;
import com.sysavio.workflow.webservice.common.util.Util;

import org.apache.commons.io.FilenameUtils;

/**
 * @exclude
 * Implements piece of code to concatenate path and name
 */
public class ConcatenateMessageHandler extends AbstractMessageHandler {
	/**
     * The message parameter containing the partial file path to concatenate.
     */
    static final String PARENT_PATH = "parent";

    /**
     * The message parameter containing the partial file name to concatenate.
     */
    static final String NAME = "name";
    
    /**
     * The message parameter containing the final concatenated file path.
     */
    private static final String PATH = "path";

	/**
	 * Reads the "parent" and "name" parameters and writes their join to the "path" parameter of
	 * the output message. Both inputs are validated before either is read.
	 */
	@Override
	protected void performOperation(final WorkflowMessage messageIn,
			WorkflowMessage messageOut) throws Exception {
		
		// Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{PARENT_PATH, NAME});
        
        String path = getParameterValue(messageIn, PARENT_PATH);
        String name = getParameterValue(messageIn, NAME);

        // FilenameUtils.concat normalizes the result, so "/tmp" and "a.txt" give "/tmp/a.txt". An
        // absolute name such as "/etc/x" replaces the parent. A name that climbs above the root
        // gives null.
        String fullPath = FilenameUtils.concat(path, name);
        
        // The value stored here can be null when concat rejects the inputs.
        setParameterValue(messageOut, PATH, fullPath);
	}

}
