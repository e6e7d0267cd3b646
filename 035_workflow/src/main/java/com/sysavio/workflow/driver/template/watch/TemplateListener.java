/*
 * Handles a new or updated template file by sending a control message, not by compiling the file.
 * The message asks the command executor to create a "Template Watcher" workflow with the file's
 * path and the target paths for its imported and rejected copies. Updates take the same path as
 * creations. Deletions and getReader throw UnsupportedOperationException. Unlike the base class,
 * no Cluster ownership check is made.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateReader;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.message.command.ICommandExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Class TemplateListener detects new or updated template files and 
 * sends a message to create a "Template Watcher" workflow for each file 
 */
public class TemplateListener extends AbstractFileListener {

    /*
      (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractFileListener#fileCreated(com.sysavio.watchpoint.watchfolder.core.FileInfo)
     */
    @Override
    public void fileCreated(FileInfo fileInfo) {
        File file = new File(fileInfo.getAbsolutePath());
        // Uses the file's grandparent directory. For example, /watch/in/a.xml gives "/watch/". A
        // file without two ancestor directories causes a NullPointerException here.
        String dir = file.getParentFile().getParentFile() + File.separator;
        // The time has one-second resolution, so two events for the same file name in the same
        // second produce the same target paths.
        String time = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
        // Dots are replaced so the old extension becomes part of the name. For example, a.xml
        // becomes "/a-xml-<time>.xml", giving "/watch/imported/a-xml-<time>.xml".
        String name = File.separator +
            file.getName().replace(".", "-") +
            "-" + time + ".xml";
        preCreate(file);
        
        Map<String, Object> parameters = new HashMap<String, Object>();
        // "filePath" and "path" both carry the same absolute path.
        parameters.put("filePath", fileInfo.getAbsolutePath());
        parameters.put("path", fileInfo.getAbsolutePath());
        parameters.put("imported", dir + "imported" + name);
        parameters.put("rejected", dir + "rejected" + name);
        
        WorkflowMessage message = createMessage("Template Watcher", parameters);
        ICommandExecutor executor = ServiceRegistry.getDefault().lookup(
                ICommandExecutor.class);
        
        // Any Throwable, including an Error, is wrapped in a RuntimeException, because fileCreated
        // declares no checked exceptions.
        try {
            executor.execute(message);
        } catch (Throwable e) {
            throw new RuntimeException("Message send failed", e);
        }
    }

    /**
     * Creates a workflow message for the specified template using
     * the parameters {@code variables}.
     *
     * @param template the template
     * @param variables the task variables
     *
     * @return the message
     */
    private WorkflowMessage createMessage(String template, Map<String, Object> variables) {
        // The "create" command names the workflow template through its "_template" parameter. Each
        // variable goes into the payload as its toString() form, so a null value would throw a
        // NullPointerException.
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage("120106");
        WPCLCommand command = new WPCLCommand("create");
        command.addParameter("_template", template);
        message.setCommand(command);
        WorkflowPayload payload = message.getPayload();
        for (Iterator<String> iterator = variables.keySet().iterator(); iterator.hasNext();) {
            String name = iterator.next();
            String value = variables.get(name).toString();
            payload.putValue(name, value);
        }
        return message;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractFileListener#fileDeleted(com.sysavio.watchpoint.watchfolder.core.FileInfo)
     */
    @Override
    public void fileDeleted(FileInfo fileInfo) {
        // Here a deletion throws, whereas the base class only logs a warning.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractFileListener#fileUpdated(com.sysavio.watchpoint.watchfolder.core.FileInfo)
     */
    @Override
    public void fileUpdated(FileInfo fileInfo) {
        // Handled like a creation, so each update sends a new message with new timestamped target
        // paths.
        fileCreated(fileInfo);
    }


    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractFileListener#getReader(java.io.File)
     */
    @Override
    protected ITemplateReader getReader(File file) {
        // Not reached through fileCreated, because the override here never asks for a reader.
        throw new UnsupportedOperationException();
    }
}
