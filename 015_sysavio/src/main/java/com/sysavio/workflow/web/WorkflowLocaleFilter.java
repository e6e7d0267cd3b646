package com.sysavio.workflow.web;

import com.ericsson.neptune.i18n.LocaleFilter;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.neptune.i18n.service.I18nResourceService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.i18n.I18nService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * This Locale filter retrieves available locale from Neptune I18n service.
 */
public final class WorkflowLocaleFilter extends LocaleFilter
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowLocaleFilter.class));

    /**
     * @return Locale set.
     */
    @Override
    protected Set<String> getProvidedLocales(ServletContext context)
    {
        I18nService i18nService = null;
        try
        {        //Get i18nService from Servlet context
            i18nService = (I18nService) context
                    .getAttribute(I18nResourceService.class.getName());
        }
        catch (Exception e)
        {
            // ignore it, will call serviceRegistry to get it.
            LOGGER.warn("Cannot get " + I18nService.class.getName()
                    + " service from ServletContext.\n" + e.getMessage());

        }
        if (i18nService == null)
        {
            //If i18nService is not in servlet context, try to look up.
            i18nService = updateLocaleServiceInContext(context);
            
        }
        //Set default map
        Map<String, String> localeMap = new HashMap<String, String> ();
            
        //Place holder for lang Map.
        Map<String, String> availableLocales = null;
        if(i18nService != null) {
            availableLocales = i18nService.getAvailableLanguageMap();
        } 
        if(availableLocales != null && availableLocales.size()>0) {
            localeMap = availableLocales;
        }
        
        //Add en_US no matter what.
        if(!localeMap.containsKey("en_US")) {
            localeMap.put("en_US", "English - United States");
        }
        
        LOGGER.debug("Available locale: " + localeMap.toString());
        return localeMap.keySet();
    }
    
    /**
     * Ensure the i18n locale service is initialized and stored in the servlet context.
     * <p>
     * The service will be retrieved using:
     * <pre>
     * {@code
     *      I18nService i18nService =
     *              (I18nService) ServiceRegistry.getDefault().lookup(I18nService.class);
     * }
     * </pre>
     * and then added to servlet context with the name of {@link I18nResourceService} as key.
     *
     * @param context servlet context.
     * @return the service, or null if it could not be looked up.
     */
    private I18nService updateLocaleServiceInContext(ServletContext context) {
        // check if localeService is in registry
        // need to do cast here since .getDefault() is a wildcard object
        I18nService i18nService = null;
        try
        {
            i18nService = ServiceRegistry.getDefault()
                    .lookup(I18nService.class);
        }
        catch (ClassCastException cce)
        {
            LOGGER.warn(cce.getMessage());
            LOGGER.warn("Cannot lookup" + I18nService.class.getName()
                    + " from " + ServiceRegistry.class.getName());         
        }
        
        if (i18nService == null)
        {
            LOGGER.warn("Got null " + I18nResourceService.class.getName()
                    + " from " + ServiceRegistry.class.getName());
            return null;
        }
        //Put locale service in servlet context and return
        context.setAttribute(I18nResourceService.class.getName(), i18nService);
        return i18nService;
    }
}
