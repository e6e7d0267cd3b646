/*
 * Applies a new priority and note text to the process that owns a token and then persists it,
 * running as a TokenCallable. call() looks the token up again, changes the priority through the
 * process manager service only when it differs from the current one, and creates or updates the
 * note only for non-blank text.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.concurrent.Callable;

/**
 *
 * The class <code> SaveProcessCallable</code> saves the {@link WorkflowProcess}
 * associated with the {@link CustomToken}.
 *
 */
public class SaveProcessCallable extends TokenCallable {

    private String text;
    private ProcessPriority priority;
    
    private static final long serialVersionUID = -6904521560817110981L;

    /**
     * Constructor to initialize the priority and comments.
     * @param token the {@link CustomToken}
     * @param priority the new priority
     * @param text the new comments
     */
    public SaveProcessCallable(CustomToken token, ProcessPriority priority, String text) {
        super(token);
        this.text = text;
        this.priority = priority;
    }
    
    @Override
    public CustomToken call() throws Exception {
        final CustomToken token = findToken();

        final WorkflowProcess process = token.getProcessInstance();

        final ServiceRegistry registry = ServiceRegistry.getDefault();
        
        // Enum constants are compared by reference; when equal, the manager service is not looked
        // up.
        if (priority != process.getPriority()) {
            final IProcessManagerService manager = registry.lookup(IProcessManagerService.class);
            manager.setPriority(process, priority);
        }
        
        // Null or blank text leaves any existing note unchanged, so a note cannot be cleared from
        // here.
        if (text != null && text.trim().length() > 0) {
            WorkflowProcessNote note = process.getNote();
            if (note == null) {
                note = new WorkflowProcessNote();
                process.setNote(note);
            }
            note.setText(text);
        }

        final IPersistenceService service = registry.lookup(IPersistenceService.class);

        // The process is saved even when neither priority nor note changed.
        service.save(process);
        return token;
    }

    protected Callable<CustomToken> innerCallable(CustomToken token) {
        throw new UnsupportedOperationException();
    }  
}
