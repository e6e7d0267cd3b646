/*
 * Keeps a static map from template content type to coder. start() fills it with one binary coder
 * and one JPDL coder. create() looks up the coder for a content type, so calls made before start()
 * find nothing.
 */
package com.sysavio.workflow.driver.template.coder;

import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.template.ITemplateCoder;
import com.sysavio.workflow.driver.template.ITemplateCoderFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class TemplateCoderFactory implements ITemplateCoderFactory, Service {

    protected static final Map<TemplateContentTypeEnum, ITemplateCoder> registeredCoders = new HashMap<>();
    private final static String DEFAULT_TEMPLATE_CODER_FACTORY = "Default Template Coder Factory";

	public ITemplateCoder create(TemplateContentTypeEnum contentType) {
		// A null type passes this check, and since no null key is ever stored, the lookup returns
		// null. An unregistered non-null type throws IllegalArgumentException.
		Assert.isTrue(contentType == null || registeredCoders.containsKey(contentType),
				"Cannot find the coder by contentType:" + contentType);
		return registeredCoders.get(contentType);
	}

	@Override
	public void start() {
		// Each start() puts new coder instances into the map that all factories share, replacing
		// the earlier ones.
		registeredCoders.put(TemplateContentTypeEnum.FS_BINARY,
				new TemplateCoderBinaryImpl());
		registeredCoders.put(TemplateContentTypeEnum.JPDL_XML,
				new TemplateCoderJPDLImpl());
	}

	@Override
	public void stop() {
	}

	@Override
	public String getServiceName() {
		return DEFAULT_TEMPLATE_CODER_FACTORY;
	}

}
