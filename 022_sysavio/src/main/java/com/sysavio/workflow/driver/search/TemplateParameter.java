/*
 * Records a template class name under the fixed template-class key; it offers no predicate, so
 * asking for one throws.
 */
package com.sysavio.workflow.driver.search;

public class TemplateParameter extends SearchParameterBase
{
	private String className;
	
	public TemplateParameter(String className)
	{
		super(SearchKeyConstants.TEMPLATE_CLASS);
		this.className = className;
	}
	
	public String getClassName()
	{
		return className;
	}

	@Override
	public String getPredicate()
	{
		throw new UnsupportedOperationException();
	}

}
