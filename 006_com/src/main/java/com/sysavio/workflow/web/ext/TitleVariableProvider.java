package com.sysavio.workflow.web.ext;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.api.ICustomVariableProvider;
import com.sysavio.workflow.web.api.UiVariable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

/**
 * <p>Parses <code>String</code> variables looking for a pattern containing a title Id.
 * For example a variable with a value of "This is a string his titleId:12345" would
 * result in a UI Variable being created with a value of "12345".</p>
 */
public class TitleVariableProvider implements ICustomVariableProvider {

	private WorkflowProcess process;
	private String name;
	private String urlpattern;

	/**
	 * PATTERN finds 'titleId:' followed by digits; NUMBER then pulls just the digits out of each
	 * such match.
	 */
	private static final Pattern PATTERN = Pattern.compile("titleId:\\d+");
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	private static final String TITLE_ID_1 = "titleId";
	private static final String TITLE_ID_2 = "_title_id";
	private static final Logger logger = Logger.getLogger(TitleVariableProvider.class);

	/**
	 * <p>Create the provider for the given process, with the given name to use for the UI variable (context sensitive)</p>
	 * @param process process to retrieve variables from
	 * @param name name of the custom UI variable
	 * @param urlpattern pattern used to build the URL of each value, or null for no URL
	 */
	public TitleVariableProvider(WorkflowProcess process, String name, String urlpattern) {
		this.process = process;
		this.name = name;
		this.urlpattern = urlpattern;
	}

	/**
	 * @see com.sysavio.workflow.web.api.ICustomVariableProvider#getVariable()
	 */
	public UiVariable getVariable() {
		// With no context variables the result is null, not an empty variable, so callers must
		// handle both.
		if (this.process.getContextInstance().getVariables() == null) {
			return null;
		}
		UiVariable variable = new UiVariable(this.name);
		for (String id : getIds()) {
			String url = null;
			if (urlpattern != null) {
				// The id fills placeholder {0}, e.g. 'view?id={0}' with 12345 gives
				// 'view?id=12345'; MessageFormat treats single quotes in the pattern as quoting.
				url = MessageFormat.format(urlpattern, id);
			}
			variable.addValue(id, url);
			logger.debug("Name " + name + " value " + id + " url " + urlpattern + "=" + url);
		}
		return variable;
	}

	/**
	 * Get the Title Ids found in the process context
	 */
	private Collection<String> getIds() {
		Collection<String> ids = new ArrayList<String>();

		// 1. Get the titleId variable
		ContextInstance ci = this.process.getContextInstance();
		// Lookup order is titleId, then _title_id, then a scan of all string variables; either
		// named variable returns one id as soon as its text is non-empty.
		Object value = ci.getVariable(TITLE_ID_1);
		if (value != null) {
			String id = value.toString();
			if (id.length() > 0) {
				ids.add(id);
				return ids;
			}
		}

		// 2.  Get the _title_id variable
		value = ci.getVariable(TITLE_ID_2);
		if (value != null) {
			String id = value.toString();
			if (id.length() > 0) {
				ids.add(value.toString());
				return ids;
			}
		}

		// 3. Scan other string variables for an id
		for (Object v : ci.getVariables().values()) {
			// Only String values are scanned; text without a match adds nothing, and the same id
			// found in several variables is kept each time.
			if (!(v instanceof String)) {
				continue;
			}

			Collection<String> tokens = extractIds((String) v);
			if (!tokens.isEmpty()) {
				ids.addAll(tokens);
			}
		}
		return ids;
	}

	private Collection<String> extractIds(String input) {
		Collection<String> ids = new ArrayList<String>();

		Matcher matcher = PATTERN.matcher(input);

		while (matcher.find()) {
			// Every match begins 'titleId:' then digits, so this find always succeeds;
			// 'titleId:12345' yields '12345'.
			Matcher number = NUMBER.matcher(matcher.group());
			number.find();
			ids.add(number.group());
		}
		return ids;
	}

}
