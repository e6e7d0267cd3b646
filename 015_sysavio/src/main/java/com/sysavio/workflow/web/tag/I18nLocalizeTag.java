/*
 * JSP tag that prints a localized message looked up by key and bundle through
 * I18nResourceBundleProxy for a chosen locale. Setters and addParam gather the tag's state.
 * doStartTag empties the parameter list so a reused handler starts fresh. doEndTag resolves the
 * locale, fetches the text, applies MessageFormat when parameters were added, and writes the
 * result.
 */
package com.sysavio.workflow.web.tag;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.cms.workflow.I18nResourceBundleProxy;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.fmt.MessageSupport;

/**
 * Internationalization tag for the Workflow project. The message bundle for the
 * tag is retrieved from I18nResourceBundleProxy.
 * <p>
 * If the locale attribute is not set in the tag, the locale is read from the
 * request-scoped attribute {@link #REQUEST_SCOPE_LOCALE_KEY}.
 */
public class I18nLocalizeTag extends MessageSupport {

    public static final String REQUEST_SCOPE_LOCALE_KEY = "requestScopeLocale";

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = new TitleWoContextLogger(org.apache.log4j.Logger
            .getLogger(I18nLocalizeTag.class));

    private String key;
    private String bundle;
    private Locale locale;
    /**
     * Arguments for MessageFormat in the order they were added. The field is transient, so it is
     * not serialized, and clear resets it on every doStartTag.
     */
    private transient List<Object> params = new ArrayList<Object>();

    public I18nLocalizeTag() {
        super();
    }

    @Override
    public void addParam(Object arg) {
        params.add(arg);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public int doStartTag() throws JspException {
        clear();
        // Evaluating the buffered body lets nested parameter tags call addParam before doEndTag
        // builds the message.
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() {
        Locale effectiveLocale = this.locale;
        if (effectiveLocale == null) {
            try {
                // An absent attribute leaves the locale null. A value that is not a Locale throws
                // ClassCastException, which is only logged, so the locale also stays null.
                effectiveLocale = (Locale) pageContext.getAttribute(REQUEST_SCOPE_LOCALE_KEY, PageContext.REQUEST_SCOPE);
            } catch (ClassCastException e) {
                LOGGER.error(e.getMessage());
            }
        }

        LOGGER.debug("Got locale value in I18nLocalizeTag "
                + ((effectiveLocale == null) ? null : effectiveLocale.toString()));

        JspWriter out = pageContext.getOut();
        String localizedMessage = I18nResourceBundleProxy.getInstance().getLocalizedMessage(key, bundle,
                effectiveLocale);
        String message = localizedMessage;

        // Formatting happens only when parameters exist, so plain messages are printed unchanged.
        // For example, params [5] turn "Found {0} items" into "Found 5 items".
        if (!params.isEmpty()) {
            Object[] messageArgs = params.toArray();

            MessageFormat formatter = new MessageFormat(message, effectiveLocale);
            message = formatter.format(messageArgs);
        }

        LOGGER.debug("localized message: key " + key + ", value: " + message);

        try {
            out.print(message);
        } catch (IOException e) {
            // A write failure is logged and the page still continues, because EVAL_PAGE is
            // returned either way.
            LOGGER.error("Failed to write localized message to jsp page.\n" + e.getMessage());
        }

        return EVAL_PAGE;
    }

    private void clear() {
        params.clear();
    }

}
