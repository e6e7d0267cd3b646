package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.neptune.NeptuneClient;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.exe.ActionException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

/** Helper class to validate that task or work order could be assigned to a user */
public class TaskAssignmentValidator {

	private TaskAssignmentValidator() {}
	
	private static final String USER = "user";
	private static final String RESOURCE_LIST = "resourceList";
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TaskAssignmentValidator.class));
	private static final String TITLE_ID = "titleId";

	/**  
	 * Validates if an assigned user and the current user have access to the titles in the work order content
	 * 
	 * @param assigner The given user account to assign
	 * @param assignee The given user account to be assigned to
	 * @param tokens The given tokens that contain the titleId
	 * @return a list of workflow work order Ids that might have a deactivated title
	 * @throws IllegalStateException with a message if verification fails otherwise nothing.
	 */
	@SuppressWarnings("unchecked")
	public static List<Long> validateTaskAssignment(final String assigner, final String assignee, final Collection<CustomToken> tokens) {

		List<Long> assignerIds = Lists.newArrayList();
		String unauthorizedAssignerUser = "";
		List<Long> assigneeIds = Lists.newArrayList();
		String unauthorizedAssigneeUser = "";
		List<Long> woIdsWithNoTitle = Lists.newArrayList();

		// The explicit iterator lets tokens with an inactive title be removed during the loop, so
		// the caller's collection is changed. Tokens with no usable titleId stay in it and are not
		// checked.
		for (Iterator<CustomToken> it = tokens.iterator(); it.hasNext();) {
			CustomToken token = it.next();
			Long titleId = getTitleId(token);
			if (titleId == null) {
				continue;
			}
			List<String> users = getAssociatedUsers(titleId);
			
			// A null list means the title lookup reported not found. The token is failed, removed,
			// and its process id is returned instead of thrown.
			if (users == null) {
				token.fail(new ActionException("Title "+ titleId +" is inactive"));
				it.remove();
				woIdsWithNoTitle.add(token.getProcessInstance().getId());
				continue;
			}

			// The assigner is checked first. A token that neither user can access is recorded only
			// under the assigner.
			if (!users.contains(assigner)) {
				unauthorizedAssignerUser = assigner;
				assignerIds.add(token.getProcessInstance().getId());
				continue;
			} else if (!users.contains(assignee)) {
				unauthorizedAssigneeUser = assignee;
				assigneeIds.add(token.getProcessInstance().getId());
				continue;
			}

		}
		
		// Assigner failures take precedence over assignee failures. Inactive-title tokens have
		// already been failed and removed even when this throws.
		if (!assignerIds.isEmpty()) {
			throw new IllegalStateException(getErrorMessage(assignerIds, unauthorizedAssignerUser));
		} else if (!assigneeIds.isEmpty()) {
			throw new IllegalStateException(getErrorMessage(assigneeIds, unauthorizedAssigneeUser));
		}
		
		return woIdsWithNoTitle;

	}

	/**
	 * Returns null for an absent, blank or non-numeric value. The trim is used only for the blank
	 * test, so " 42" fails parseLong and also yields null.
	 */
	private static Long getTitleId(final CustomToken token) {
		ContextInstance contextInstance = token.getProcessInstance().getContextInstance();
		Object value = contextInstance.getVariable(TITLE_ID, token);
		String stringValue = (value != null ? value.toString() : null);
		if (stringValue == null || stringValue.trim().isEmpty()) {
			return null;
		}
		Long titleId;
		try {
			titleId = Long.parseLong(stringValue);
		} catch(Exception e) {
			return null;
		}
		return titleId;
	}

	@SuppressWarnings("unchecked")
	private static List<String> getAssociatedUsers(final Long titleId) {

		List<String> users = new ArrayList<String>();
		boolean titleNotFount = false;

		try {
			NeptuneClient<Map> request = new NeptuneClient<Map>(NeptuneClient.Route.TITLE_USERS, titleId + "/users");

			Map<?, ?> map = request.invoke(Map.class, null);
			
			Map<String,Object> resourceMap = (Map<String,Object>) map.get(RESOURCE_LIST);
			users = getItems((List<Map<String, Object>>)resourceMap.get(USER));
		}
		catch (FileNotFoundException e) {
			titleNotFount = true;
			logger.warn("Failed to get users for the given titleId: " + titleId,e);
		}
		catch (Exception e) {
			logger.warn("Failed to get users for the given titleId: " + titleId,e);
			throw new IllegalStateException("Failed to get users for the given titleId: " + titleId, e);
		}

		// Only FileNotFoundException maps to null. Any other failure is thrown, so the caller sees
		// the lookup failure rather than an authorization error.
		return titleNotFount ? null : users;
	}

	private static List<String> getItems(final List<Map<String, Object>> response) {
		// Lists.transform returns a lazy view, so each contains() reapplies the function to the
		// response maps.
		return Lists.transform(response, getUsers());
	}

	private static Function<Map<String, Object>, String> getUsers() {

		return new Function<Map<String, Object>, String>() {

			@Override
			public String apply(Map<String, Object> resource) {
				return (String) resource.get("userName");
			}

		};

	}
	
	/**
	 * Ids [5, 7, 9] for bob give "User 'bob' is not authorized to access work orders 5, 7 and 9".
	 * A single id drops the "s".
	 */
	private static String getErrorMessage(final List<Long> unauthorizedIds, final String userName) {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("User '");
		buf.append(userName);
		buf.append("' is not authorized to access work order");
		if (unauthorizedIds.size() > 1) {
			buf.append("s");
		}
		buf.append(" ");
		for (int i = 0; i < unauthorizedIds.size(); i++) {
			buf.append(unauthorizedIds.get(i));
			if (i == unauthorizedIds.size() - 2) {
				buf.append(" and ");
			} else if (i != unauthorizedIds.size() - 1) {
				buf.append(", ");
			}
		}
		
		return buf.toString();

	}

}
