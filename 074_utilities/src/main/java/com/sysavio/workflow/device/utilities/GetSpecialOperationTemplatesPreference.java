/*
 * Builds a comma-separated list of special operation templates to run for an operation type.
 * send() parses the installed-component JSON, collects each componentName through nested
 * subComponents, then for each component reads the first line of the file named component_type in
 * the special operation directory. Missing, empty or out-of-directory files are skipped; the
 * joined names go into an ack under specialTemplatesToRun, and any exception reaches the base
 * dispatcher, which answers with a nack.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GetSpecialOperationTemplatesPreference extends AbstractMessageDispatcher {
	
	private static final Logger logger = Logger.getLogger(GetSpecialOperationTemplatesPreference.class);
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_SPECIALTEMPLATESTORUN = "specialTemplatesToRun";
	private static final String INSTALLED_COMP_FILE_PATH = "/opt/sysavio/cms/prepack/installedcomponent.json";
	private static final String SPECIAL_OPER_CONFIG_DIR = "/opt/sysavio/cms/prepack/special-oper/";

	public GetSpecialOperationTemplatesPreference(IDispatcherConfiguration conf,
			IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage send() throws Exception {
		String opType = getParameter(PARAM_TYPE);
		
		ObjectMapper objectMapper = new ObjectMapper();
		File compFile = new File(INSTALLED_COMP_FILE_PATH);
		// The root must be a JSON object; a file that cannot be read or parsed throws here.
		JsonNode jroot = objectMapper.readTree(compFile);
		if (!jroot.isObject())
			throw new Exception("Invalid installed component json: "+ INSTALLED_COMP_FILE_PATH);
		
		StringBuilder specialTemplateNames = new StringBuilder();

		Set<String> components = getInstalledComponents(jroot);
		if(logger.isDebugEnabled())
			logger.debug("Found these components in system: " + components);
		for (String cmp : components) {
			String operFileName = cmp + "_" + opType;
			File operFile = new File(SPECIAL_OPER_CONFIG_DIR + operFileName);
			// Skipped when the canonical path falls outside the config directory, for example for
			// a component name containing ../.
			if (!isInsideConfigDir(operFile))
				continue;
			if (!operFile.exists() || operFile.length() <= 0)
				continue;
			
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(operFile));
				String tplName = br.readLine();
				if(logger.isDebugEnabled())
					logger.debug("Found one special operation template to run: "+  tplName + " in file: " + operFileName);
				// Only the first line counts; the comma appended each time is trimmed after the
				// loop.
				specialTemplateNames.append(tplName).append(",");
			} catch (IOException e) {
				throw e;
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
		
		// Drops the final comma, e.g. "tplA,tplB," becomes "tplA,tplB"; when nothing was found
		// lastIndexOf gives -1 and the empty string is returned.
		if (specialTemplateNames.lastIndexOf(",") >= 0 
				&& specialTemplateNames.lastIndexOf(",") == specialTemplateNames.length() - 1) {
			specialTemplateNames.deleteCharAt(specialTemplateNames.length() - 1);
		}
		
		WorkflowMessage response = createAckResponse();
		response.putValue(PARAM_SPECIALTEMPLATESTORUN, specialTemplateNames.toString());
		
		return response;
	}

	private boolean isInsideConfigDir(File file) throws IOException {
		String basePath = new File(SPECIAL_OPER_CONFIG_DIR).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator stops a sibling such as special-oper2 from passing as inside
		// special-oper.
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Recursion walks subComponents arrays to any depth and returns empty for non-object nodes;
	 * the HashSet drops duplicate names, so template order follows hash iteration, not JSON order.
	 */
	private Set<String> getInstalledComponents(JsonNode jnode) {
		Set<String> values = new HashSet<String>();
		if (null == jnode || !jnode.isObject())
			return values;

		JsonNode cmpName = jnode.get("componentName");
		if (cmpName != null && cmpName.isValueNode()) {
			values.add(cmpName.getTextValue());
		}
		
		JsonNode subCmp = jnode.get("subComponents");
		if (subCmp != null && subCmp.isArray()) {
			Iterator<JsonNode> cmps = subCmp.getElements();
			while(cmps.hasNext()) {
				values.addAll(getInstalledComponents(cmps.next()));
			}
		}
		
		return values;
	}
	
}
