/*
 * Reacts to a new template file by starting a process from the latest template named "Template
 * Watcher", rather than reading the file itself. The process receives the file path plus the
 * imported and rejected destinations the base class would use, all sharing one timestamp suffix.
 * Delete, update and read throw UnsupportedOperationException. read is reached only through the
 * inherited fileCreated, which this class replaces.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Listener for the Template Watcher path
 *
 */
public class TemplateListener extends AbstractFileListener {

    public TemplateListener() {
    }

    /**
     * {@inheritDoc}
     */
    public void fileCreated(FileInfo fileInfo) {

        ServiceRegistry registry = ServiceRegistry.getDefault();
        File file = new File(fileInfo.getAbsolutePath());

        // Both destinations sit beside the watched folder: /w/in/a.xml gives
        // /w/imported/a.xml-<time> and /w/rejected/a.xml-<time>.
        String dir = file.getParentFile().getParentFile() + File.separator;
        String time = new SimpleDateFormat("yyyy-MM-dd-HHmmss")
                .format(new Date());
        String name = File.separator + file.getName() + "-" + time;

        preCreate(file);

        ITemplateLoaderService loader = (ITemplateLoaderService) registry
                .lookup(ITemplateLoaderService.class);

        // Only the first matching template is used. If none matches, nothing beyond the preCreate
        // log happens and the file stays where it is.
        for (WorkflowTemplate t : loader.getLatestTemplates()) {

            if (!t.getName().equals("Template Watcher")) {
                continue;
            }

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("path", fileInfo.getAbsolutePath());
            parameters.put("imported", dir + "imported" + name);
            parameters.put("rejected", dir + "rejected" + name);

            IProcessManagerService service = (IProcessManagerService) registry
                    .lookup(IProcessManagerService.class);

            try {

                CustomToken token = service.create(t, parameters);
                service.start(token);

            } catch (DriverException e) {
                // A create or start failure is rethrown unchecked to the caller of fileCreated.
                throw new RuntimeException("Process create failed", e);
            }

            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fileDeleted(FileInfo fileInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void fileUpdated(FileInfo fileInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected WorkflowTemplate read(File file) {
        throw new UnsupportedOperationException();
    }
}
