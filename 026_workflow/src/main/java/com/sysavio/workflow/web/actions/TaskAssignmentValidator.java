/*
 * Checks that both the assigner and the assignee are among the users allowed for each token's
 * title before a task assignment proceeds. validateTaskAssignment reads a numeric titleId from
 * each token's process context, fetches that title's user names through NeptuneClient, and
 * collects the process instance ids where either party is missing. It then throws a single
 * Exception whose message, built by getErrorMessage, names the user and lists those ids. Tokens
 * without a usable titleId are not checked.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.CustomToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

public class TaskAssignmentValidator {
  private static final String USER = "user";
  private static final String RESOURCE_LIST = "resourceList";
  private static final Logger logger = Logger.getLogger(TaskAssignmentValidator.class);
  private static final String TITLE_ID = "titleId";
  
  public static void validateTaskAssignment(String assigner, String assignee, 
                                            Collection<CustomToken> tokens) throws Exception {
    List<Long> assignerIds = new ArrayList();
    String unauthorizedAssignerUser = "";
    
    List<Long> assigneeIds = new ArrayList();
    String unauthorizedAssigneeUser = "";
    
    // A remote user lookup happens once per token that has a title, so a failing lookup aborts the
    // whole validation with an IllegalStateException.
    for (CustomToken token : tokens) {
      Long titleId = getTitleId(token);
      if (titleId == null) { // continue if no titleId was found
        continue;
      }
      
      List<String> users = getAssociatedUsers(titleId);

      // Error if the assigner is not found within the list of allowed users
      if (!users.contains(assigner)) {
        unauthorizedAssignerUser = assigner;
        assignerIds.add(token.getProcessInstance().getId());
        
      // Error if the assignee is not found within the list of allowed users
      } else if (!users.contains(assignee)) {
        unauthorizedAssigneeUser = assignee;
        assigneeIds.add(token.getProcessInstance().getId());
      }
    }
    
    // Assigner failures are reported first; assignee failures surface only once no assigner
    // failure remains.
    if (assignerIds.size() > 0) {
      throw new Exception(getErrorMessage(assignerIds, unauthorizedAssignerUser));
    }
    
    if (assigneeIds.size() > 0) {
      throw new Exception(getErrorMessage(assigneeIds, unauthorizedAssigneeUser));
    }
  }
  
  private static Long getTitleId(CustomToken token) {
    // Extract title id from token
    ContextInstance contextInstance = token.getProcessInstance().getContextInstance();
    // The variable is read in the scope of this token, not only at process level.
    Object value = contextInstance.getVariable(TITLE_ID, token);
    String stringValue = value != null ? value.toString() : null;
    
    if (stringValue == null || stringValue.trim().isEmpty()) {
      return null;
    }
    
    try {
      return Long.parseLong(stringValue);
    } catch (Exception e) {
      // Non numeric titleId values will not be validated 
      return null;
    }
  }
  
  private static List<String> getAssociatedUsers(Long titleId) {
    List<String> users = new ArrayList();
    try {
      NeptuneClient<Map> request = new NeptuneClient<Map>(NeptuneClient.Route.TITLE_USERS, titleId + "/users");
      Map<?, ?> map = request.invoke(Map.class, null);
      // The response is expected to nest as resourceList, then user, then a list of maps each
      // carrying userName; any missing level raises an exception here.
      Map<String, Object> resourceMap = (Map<String, Object>) map.get(RESOURCE_LIST);
      users = getItems((List<Map<String, Object>>) resourceMap.get(USER));
    } catch (Exception e) {
      logger.warn("Failed to get users for the given titleId: " + titleId, e);
      throw new IllegalStateException("Failed to get users for the given titleId: " + titleId, e);
    }
    
    return users;
  }
  
  private static List<String> getItems(List<Map<String, Object>> response) {
    // Lists.transform returns a lazy view, so userName is read again on every contains() scan.
    return Lists.transform(response, getUsers());
  }
  
  private static Function<Map<String, Object>, String> getUsers() {
    return new Function<Map<String, Object>, String>() {
      public String apply(Map<String, Object> map) {
        String userName = (String) map.get("userName");
        return userName;
      }
    };
  }
  
  private static String getErrorMessage(List<Long> unauthorizedIds, String userName) {
    StringBuilder buf = new StringBuilder();
    buf.append("User '");
    buf.append(userName);
    buf.append("' is not authorized to access work order");
    if (unauthorizedIds.size() > 1) {
      buf.append("s");
    }
    buf.append(" ");
    
    // For ids [4, 7, 9] and user "bob" the message becomes "User 'bob' is not authorized to access
    // work orders 4, 7 and 9"; a single id gives "work order 4" with no separator.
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
