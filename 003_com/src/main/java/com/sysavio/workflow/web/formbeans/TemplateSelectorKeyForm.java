/*
 * Holds a template name and id, a template map with String keys and values, a list of selector key
 * names, the selected key name and a list of template keys. It has no logic of its own beyond
 * storing and returning these values.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.util.TemplateKey;

import java.util.List;
import java.util.Map;

public class TemplateSelectorKeyForm extends BaseForm 
{
	private String templateName;
	
	/**
	 * Protected, so subclasses can set it directly; as a primitive long it reads 0 until set.
	 */
	protected long id;
	
	/**
	 * The map and both lists start null and stay null until their setters run.
	 */
	private Map<String,String> templateList = null;

	private List<String> selectKeyList = null;
	
	private String selectorKeyName;
	
	private List<TemplateKey> templateKeysList = null;
	
	private static final long serialVersionUID = -7183452043445722871L;

	public TemplateSelectorKeyForm() 
	{
	}
	
	public void reset() 
	{
	}

	public long getId() 
	{
		return id;
	}

	public void setId(long id) 
	{
		this.id = id;
	}

	public Map<String,String> getTemplateList() 
	{
		return templateList;
	}

	public String getTemplateName() 
	{
		return templateName;
	}

	public void setTemplateName(String name) 
	{
		this.templateName = name;
	}

	public List<String> getSelectKeyList() 
	{
		return selectKeyList;
	}

	public void setSelectKeyList(List<String> selectKeyList) 
	{
		this.selectKeyList = selectKeyList;
	}

	public String getSelectorKeyName() 
	{
		return selectorKeyName;
	}

	public void setSelectorKeyName(String selectorKeyName) 
	{
		this.selectorKeyName = selectorKeyName;
	}
	
	public List<TemplateKey> getTemplateKeysList() 
	{
		return templateKeysList;
	}

	public void setTemplateKeysList(List<TemplateKey> templateKeysList) 
	{
		this.templateKeysList = templateKeysList;
	}

	public void setTemplateList(Map<String, String> templateList) 
	{
		this.templateList = templateList;
	}
}
