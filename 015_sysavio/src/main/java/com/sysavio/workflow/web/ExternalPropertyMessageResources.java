/*
 * A Struts MessageResources that resolves each key in two steps. It first asks a wrapped
 * MessageResources for the default text, then asks a MessageBundle for the value in the workflow
 * group, passing that default along. One constructor builds both collaborators itself; the other
 * takes them ready-made.
 */
package com.sysavio.workflow.web;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.i18n.I18nService;
import com.sysavio.workflow.i18n.I18nServiceImpl;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * supports overriding property key-value with external source and sources of languages
 *
 */
public class ExternalPropertyMessageResources extends MessageResources {

    private static final long serialVersionUID = -5061114357021663557L;
    private static final String PROPERTIES_GROUP_WORKFLOW = "workflow";
    /**
     * Transient, so it is not serialized with the object; only the constructors assign it.
     */
    private transient MessageBundle messageBundle;
    private MessageResources originalMessageResources;
    private static final Logger LOGGER = new TitleWoContextLogger(
            Logger.getLogger(ExternalPropertyMessageResources.class));
    
    public ExternalPropertyMessageResources(MessageResourcesFactory factory, String config) {
        super(factory, config);
        // getMessageResources(config) creates the wrapped resources from the same config. If no
        // I18nService is registered, construction fails with RuntimeException.
        this.originalMessageResources = getMessageResources(config);
        I18nService i18nService = (I18nService) ServiceRegistry.getDefault().lookup(I18nServiceImpl.class);
        if(i18nService == null){
        		throw new RuntimeException("Failed to init message resource due to i18n service not found in registery");
        }
        this.messageBundle = i18nService.getMessageBundleInstance();
    }

    public ExternalPropertyMessageResources(MessageResourcesFactory factory, String config, MessageResources messageResource, MessageBundle messageBundle) {
        super(factory, config);
        this.originalMessageResources = messageResource;
        this.messageBundle = messageBundle;
    }

    @Override
    public String getMessage(Locale locale, String key) {
        // A null locale falls back to the thread-scoped locale, which is then used for both the
        // default lookup and the bundle lookup.
        Locale tmpLocale = locale;
        if (tmpLocale == null) {
            tmpLocale = I18nLocaleUtil.getThreadScopeLocale();
        }

        String defaultValue = originalMessageResources.getMessage(tmpLocale, key);
        LOGGER.debug("found default value" + defaultValue);
        return this.messageBundle.getMessageValue(key, PROPERTIES_GROUP_WORKFLOW, defaultValue, tmpLocale);
    }

   
}
