/*
 * Builds a UI variable listing title ids, each with an optional link, from either a search result
 * or a running workflow process, whichever the constructor was given. getVariable asks getIds for
 * the ids and formats each one into the URL pattern. getIds reads named context variables first
 * and only then scans text values through extractIds. A search result yields at most one id, while
 * a process can yield many.
 */
package com.sysavio.workflow.web.ext;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.api.ICustomVariableProvider;
import com.sysavio.workflow.web.api.UiVariable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

public class TitleVariableProvider implements ICustomVariableProvider {
	/** Process context*/
	private WorkflowProcess process;
	/** Workflow search results */
	private WFSearchResult result;
	private String name;
	private String urlpattern;
	
	/**
	 * Matches tokens such as "titleId:12" inside free text; NUMBER then pulls the digits out of
	 * each match.
	 */
	private static final Pattern PATTERN = Pattern.compile("titleId:\\d+");
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	private static final String TITLE_ID_1 = "titleId";
	private static final String TITLE_ID_2 = "_title_id";
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TitleVariableProvider.class));
	
	/**
	 * Constructor.
	 * 
	 * @param process workflow process context
	 * @param name variable name
	 * @param urlpattern URL pattern
	 */
	public TitleVariableProvider (WorkflowProcess process, String name, String urlpattern) {
		this.process = process;
		this.name = name;
		this.urlpattern = urlpattern;
	}

	/**
	 * Constructor.
	 * 
	 * @param result workflow search result
	 * @param name variable name
	 * @param urlpattern URL pattern
	 */
	public TitleVariableProvider (WFSearchResult result, String name, String urlpattern) {
		this.result = result;
		this.name = name;
		this.urlpattern = urlpattern;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.web.api.ICustomVariableProvider#getVariable()
	 */
	@Override
	public UiVariable getVariable() {
		// Returns no variable when the chosen source has no variable map, so getIds never reads a
		// null map.
		if ((process != null && process.getContextInstance().getVariables() == null) 
				|| (result != null && result.getVariables() == null)) {
			return null;
		}
		UiVariable variable = new UiVariable(name);
		for (String id:getIds()) {
			String url = null;
			if (urlpattern != null ) {
				// MessageFormat replaces {0} with the id, so "/title?id={0}" with "42" gives
				// "/title?id=42"; with no pattern the value is added with a null URL.
				url = MessageFormat.format(urlpattern, id);
			} 
			variable.addValue(id, url);	
			logger.debug("Name "+name+" value "+id+" url "+urlpattern+"="+url);
		}
		return variable;
	}

	/**
	 * Get collection of ids 
	 *  
	 * @return title ids
	 */
	private Collection<String> getIds() {
		Collection<String> ids = new ArrayList<String>();
		if (result != null) {
			WFVariable titleVariable = result.getVariables().get(TITLE_ID_1);
			if (titleVariable != null && StringUtils.isNotBlank(titleVariable.getValue())) {
				ids.add(titleVariable.getValue());
			}
			return ids;
		} else {
			// A non-empty titleId wins, then a non-empty _title_id; all context values are scanned
			// only when both are absent or empty.
			ContextInstance ci = process.getContextInstance();
			Object value = ci.getVariable(TITLE_ID_1);
			
			if (value != null) {
				String id = value.toString();
				if (id.length() > 0) {
					ids.add(id);
					return ids;
				}
			} 
			
			value = ci.getVariable(TITLE_ID_2);
			if (value != null) {
				String id = value.toString();
				if (id.length() > 0) {
					ids.add(value.toString());
					return ids;
				}
			}
				
			// Every String value is scanned and all ids are kept in map order, so the same id
			// found in two variables appears twice.
			for (Object v:ci.getVariables().values()) {
				if (v instanceof String) {
					Collection<String> tokens = extractIds((String) v);
					if (! tokens .isEmpty()) {
						ids.addAll(tokens);
					}
				}
			}
		} 
		return ids;
	}
	
	/**
	 * Extract list of ids from the param
	 * 
	 * @param input param
	 * @return list of ids
	 */
	private Collection<String> extractIds(String input) {
		Collection<String> ids = new ArrayList<String>();
		Matcher matcher = PATTERN.matcher(input);
		while (matcher.find()) {
			Matcher number = NUMBER.matcher(matcher.group());
			// This find always succeeds, because each PATTERN match ends in at least one digit.
			number.find();
			ids.add(number.group());
		}
		return ids;
	}
	
}
