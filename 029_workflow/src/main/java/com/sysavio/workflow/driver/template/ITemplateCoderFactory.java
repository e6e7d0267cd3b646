/*
 * Supplies the template coder that handles a given template content type.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;

public interface ITemplateCoderFactory {

	public ITemplateCoder create(TemplateContentTypeEnum type);
}
