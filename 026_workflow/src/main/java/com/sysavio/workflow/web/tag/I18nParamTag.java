package com.sysavio.workflow.web.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.taglibs.standard.resources.Resources;
import org.apache.taglibs.standard.tag.common.fmt.MessageSupport;
import org.apache.taglibs.standard.tag.common.fmt.ParamSupport;

/**
 * Passes one argument to the enclosing I18nLocalizeTag. Params are added in tag order, so they
 * fill {0}, {1} and so on in turn.
 */
public class I18nParamTag  extends ParamSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Property to set the value for the param
	 *
	 */

	public void setValue(Object value) {
		this.value = value;
		this.valueSpecified = true ;
	}
	/**
	 * Extract the value for this tag, and call our parent telling him about it.
	 */
	@Override
	public int doEndTag()
			throws JspException {

		// search for the required parent, only the message tag
		// is a suitable (and legal) parent for this tag
		Tag t = findAncestorWithClass(this,
				I18nLocalizeTag.class);

		// The tag must sit somewhere inside an I18nLocalizeTag, at any depth; otherwise the page
		// fails with a JspTagException.
		if (t == null) {
			throw new JspTagException(Resources.getMessage("PARAM_OUTSIDE_MESSAGE"));
		}

		// get parent and set param

		MessageSupport parent = (MessageSupport) t;
		Object input = null;

		// An explicit value, even null, takes precedence over the body. The body text is trimmed.
		if (valueSpecified) {
			input = value;
		} else {
			input = bodyContent.getString().trim();
		}

		parent.addParam(input);

		return EVAL_PAGE;
	}
}
