/*
 * JSP tag that looks up a message by key and bundle through I18nResourceBundleProxy and writes it
 * to the page. When nested I18nParamTag tags supply arguments, MessageFormat fills them in. The
 * container calls doStartTag, which empties the argument list; nested param tags then add values
 * through addParam; finally doEndTag resolves the locale, formats and prints. The locale comes
 * from the locale attribute or, if that is unset, from a Locale stored in request scope.
 */
package com.sysavio.workflow.web.tag;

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
 * Workflow internationalization JSP tag for resolving localized message keys (outputting the localized message or system default string if missing)
 */
@SuppressWarnings("restriction")
public class I18nLocalizeTag  extends MessageSupport {

	/**
	 * Request attribute read when the tag's own locale attribute is unset. Whatever sets it must
	 * store a java.util.Locale.
	 */
	public static final String REQUEST_SCOPE_LOCALE_KEY = "requestScopeLocale";

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(I18nLocalizeTag.class);

	private String key;    // tag attribute
	private String bundle; // tag attribute
	private Locale locale;

	/**
	 * Holds arguments in the order the nested param tags end, which gives each its {0}, {1}, ...
	 * position in the message.
	 */
	private transient List<Object> params = new ArrayList<>();

	@Override
	public void addParam(Object arg) {
		this.params.add(arg);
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

	/**
	 * Resets params so that values from an earlier use of this handler instance don't carry into
	 * this tag.
	 */
	@Override
	public int doStartTag() throws JspException {
		clear();
		// Buffering the body lets nested param tags run before doEndTag. This tag never prints the
		// body text itself.
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doEndTag() {

		Locale effectiveLocale = locale;
		if ( effectiveLocale == null ) {
			try {
				// A non-Locale value under the key raises ClassCastException. It is only logged,
				// and the locale stays null.
				effectiveLocale = (Locale) this.pageContext.getAttribute(REQUEST_SCOPE_LOCALE_KEY, PageContext.REQUEST_SCOPE );
			} catch (ClassCastException e) {
				LOGGER.error(e.getMessage());
			}
		}

		LOGGER.debug("Got locale value in I18nLocalizeTag " + (( effectiveLocale == null) ? null : effectiveLocale.toString()));

		JspWriter out = pageContext.getOut();

		// The locale is passed even when null, and the proxy decides what a missing locale means.
		String message = I18nResourceBundleProxy.getInstance().getLocalizedMessage(key, bundle, effectiveLocale);

		if(!params.isEmpty())
		{
			Object[] messageArgs = this.params.toArray();
			// With arguments, the message becomes a MessageFormat pattern, so single quotes in it
			// act as escapes. For example, pattern "{0} of {1}" with params 3 and 5 prints "3 of
			// 5". Without arguments the text is printed as-is.
			MessageFormat formatter = new MessageFormat(message, effectiveLocale);
			message = formatter.format(messageArgs);
		}

		LOGGER.debug("localized message: key "  + this.key +
				", value: " + message);

		try {
			// A write failure is only logged, and the page still continues with EVAL_PAGE.
			out.print(message);
		} catch (IOException e) {
			LOGGER.error("Failed to write localized message to jsp page.\n" + e.getMessage());
		}

		return EVAL_PAGE;
	}

	private void clear() {
		params.clear();
	}

}
