package com.sysavio.workflow.driver.template.coder;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * The version for the serialized template object. The driver code writes the
 * version info with the current Template Object; when decoding the raw data,
 * it verifies that the stored version matches CURRENT_VERSION.
 * 
 */
public class TemplateSerializerVersion implements Serializable {
	private static final long serialVersionUID = -4629131797349376893L;
	public static final TemplateSerializerVersion v1 = new TemplateSerializerVersion("v1");
	public static final TemplateSerializerVersion v2 = new TemplateSerializerVersion("v2");
	public static final TemplateSerializerVersion v3 = new TemplateSerializerVersion("v3");
	public static final TemplateSerializerVersion v4 = new TemplateSerializerVersion("v4");
	public static final TemplateSerializerVersion v5 = new TemplateSerializerVersion("v5");
	public static final TemplateSerializerVersion v6 = new TemplateSerializerVersion("v6");
	public static final TemplateSerializerVersion v7 = new TemplateSerializerVersion("v7");
	//this is to indicate which object the current system supports.
	public static final TemplateSerializerVersion CURRENT_VERSION = v7;

	private String version = "N/A";

	public TemplateSerializerVersion(String version) {
		this.version = version;
	}
	
	public TemplateSerializerVersion(){
		
	}

	public String getVersion() {
		return version;
	}

	public static void verify(String v) {
		if (!CURRENT_VERSION.getVersion().equals(v)) {
			String checked = StringUtils.isBlank(v)?"N/A":v;
			String msg = "Fail to unserialized the current template. The expected Template Serializer Version is "
					+ CURRENT_VERSION.version + ", but it's " + checked + ", you need to re-migrate the template with right tools";
			throw new IllegalArgumentException(msg);
		}
	}
}
