package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementException;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementService;
import com.sysavio.workflow.webservice.filesubsystem.FileManager;

/**
 * The handler used to perform a file management operation on the mounted
 * file/folder on the SAN storage system.
 */
public abstract class FileManagementMessageHandler extends AbstractMessageHandler {

    /** the implementation of the file management service. */
    private FileManagementService service = null;

    /**
     * Instantiates a new file management message handler.
     */
    public FileManagementMessageHandler() {
        // set the instance of the service that will be accessed:
        service = FileManager.getInstance();
    }

    /**
     * Gets the implementation of the file management service.
     * 
     * @return the service implementation
     */
    protected FileManagementService getService() {
        return service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleOperationException(Throwable ex, WorkflowMessage response) {
        // the operation of writing out the error details will be consistent across
        // messages:
        super.handleOperationException(ex, response);

        // if the exception is an unexpected one, then we need to set a custom
        // error message:
        if (!(ex instanceof FileManagementException)) {
            WorkflowPayload payload = (WorkflowPayload) response.getPayload();
            payload
                    .putValue(MessageParameters.ERROR_MESSAGE, "Unexpected error when performing file operation: "
                            + ex.getMessage());
        }
    }
}
