/*
 * Writes one inline script block into the JSP output. The block first defines a global JavaScript
 * object named workflow, holding every key and message of a fixed set of classpath bundles. It
 * then adds the localized script text supplied by I18nResourceBundleProxy.
 */
package com.sysavio.workflow.web.tag;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.sysavio.cms.workflow.I18nResourceBundleProxy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Main workflow tag for outputting all localized workflow messages as a javascript object
 */
public class I18nJavaScriptVarsTag extends SimpleTagSupport {

	// Bundle IDs that we are interested in telling the client side about.
	private static final ImmutableList<String> BUNDLE_NAMES = ImmutableList.of(
			"WorkflowWebJs",
			"WorkflowWebJsp",
			"WorkFlowMessageResources",
			"WorkflowResources",
			"MessageResources");


	public I18nJavaScriptVarsTag() {
		super();
	}

	@Override
	public void doTag() throws JspException, IOException {

		JspWriter out = getJspContext().getOut();
		// 32 is only the starting capacity. The builder grows as the two script fragments are
		// appended.
		StringBuilder strBuilder = new StringBuilder(32);

		strBuilder.append("<script type=\"text/javascript\">");
		strBuilder.append("\n");
		strBuilder.append(getDefaultI18nJavaScriptVars());
		strBuilder.append("\n");
		strBuilder.append(getLocalizedI18nJavaScriptVars());
		strBuilder.append("\n");
		strBuilder.append("</script>");
		strBuilder.append("\n");
		out.write(strBuilder.toString());

	}

	// Take default properties and dump into javascript object.
	private String getDefaultI18nJavaScriptVars() {

		// Load our java bundles
		Set<String> bundleNames = new HashSet<>(BUNDLE_NAMES.asList());
		// Passing a HashSet drops any duplicate names and does not keep the listed order.
		List<ResourceBundle> bundles = I18nResourceBundleProxy.getInstance().getClasspathBundles(bundleNames);

		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("var workflow = ");
				
		// Convert bundle keys/pairs into json.
		ObjectMapper mapper = new ObjectMapper();
		// All bundles are merged into one flat JSON object keyed by message key.
		ObjectNode rootNode = mapper.createObjectNode();
		
		bundles.stream().forEach(bundle -> {
			
			Enumeration<String> keys = bundle.getKeys();
			
			while(keys.hasMoreElements()) {
				
				String key = keys.nextElement();
				// ObjectNode.put replaces an existing field, so when two bundles share a key, the
				// bundle iterated later wins.
				rootNode.put(key, bundle.getString(key));
				
			}
			
		});
		
		// Jackson escapes quotes and control characters while serializing. For a single key ok
		// with value OK, this yields var workflow = {"ok":"OK"};
		strBuilder.append(rootNode.toString());
		strBuilder.append(";");

		return strBuilder.toString();

	}

	private String getLocalizedI18nJavaScriptVars() {
		// The proxy returns ready-made script text, which is written unchanged after the defaults.
		return I18nResourceBundleProxy.getInstance().getLocalizedJavaScriptVars();
	}
}
