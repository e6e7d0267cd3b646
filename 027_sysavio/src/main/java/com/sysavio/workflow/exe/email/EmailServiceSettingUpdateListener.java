package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.settings.ISettingUpdateListenter;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands the mail settings (mail_smtp_host, mail_smtp_port, mail_from) of the workflow application
 * settings to the e-mail service, which builds its mail session from them.
 */
public class EmailServiceSettingUpdateListener implements ISettingUpdateListenter {

    private static final Logger LOGGER = Logger.getLogger(EmailServiceSettingUpdateListener.class);

    private static final String WORKFLOW_APPLICATION_PATH = "com.sysavio.workflow.application";

    @Override
    public String getPath() {
        return WORKFLOW_APPLICATION_PATH;
    }

    @Override
    public void changed(Map<String, String> setting) {
        IEmailService service = ServiceRegistry.getDefault().lookup(IEmailService.class);
        if (service instanceof SimpleEmailService) {
            ((SimpleEmailService) service).updateSetting(setting);
        } else {
            LOGGER.warn("No e-mail service to take the mail settings");
        }
    }
}
