package com.sysavio.workflow.web.actions;

import com.sysavio.cms.workflow.I18nResourceBundleProxy;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.actions.DispatchAction;

/**
 * Business-object-specific Action classes extend this one.
 */
public class BaseDispatchAction extends DispatchAction {

	/**
	 * default ctor.
	 */
	public BaseDispatchAction() {
		// Only delegates; all dispatch behaviour comes from DispatchAction.
		super();
	}

	/**
	 * Returns the text of a message key in the locale of the request, with the arguments put in
	 * its placeholders.
	 */
	protected String getLocalizedMessage(HttpServletRequest request, String key, Object... args) {
		String message = I18nResourceBundleProxy.getInstance().getLocalizedMessage(key, "MessageResources",
				getLocale(request));
		return MessageFormat.format(message, args);
	}
}
