package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;
import com.sysavio.workflow.rest.util.RESTException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * Receives an operation request and drills down to the correct method call to
 * fulfill that request.
 */
public class ActionsResource implements IActionsResource {

  private static final Logger logger = Logger.getLogger(ActionsResource.class);

  /**
   * Access is checked first, then the body is parsed. A missing or unknown operation yields 500
   * with an error JSON body, and each handled operation returns 202 on success.
   */
  @Override
  public Response process(String id, HttpServletRequest request, UriInfo uriInfo,
      SecurityContext sec) {
    // get the operation
    IntentOperation operation;
    try {
      // access is checked before the post data is read
      validateAccess();
      operation = null;
    } catch (RESTException wfe) {
      logger.error("Access denied", wfe);
      return failure(Response.Status.FORBIDDEN, wfe);
    }
    try {
      // A body that cannot be read or mapped ends as 500, not 400.
      operation = readOperationFromBodyParams(request);
    } catch (Exception e) {
      logger.error("Could not read operation from post data", e);
      return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
    }
    // Null when the body is JSON null or has no "operation" key.
    if (operation == null) {
      return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(
          "Unsupoprted operation"));
    }

    // retrieve the user from the security context
    String userName = null;
    // Anonymous callers are logged with a null user name.
    if (sec.getUserPrincipal() != null) {
      userName = sec.getUserPrincipal().getName();
    }
    switch (operation) {
      case Retry: {
        return retry(id, userName);
      }
      case Restart: {
        return restart(id, userName);
      }
      case Cancel: {
        return cancel(id, userName);
      }
      default: { // unsupported
        return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(
            "Unsupoprted operation"));
      }
    }
  }

  /**
   * Attempts to resume a BPMN process at it's current node. If a resume is not possible
   * then a 500 is returned.
   *
   * @param id The id of the BPMN process to be retried
   * @param userName The name of the calling user
   *
   * @return a 202 operation accepted on success
   */
  private Response retry(String id, String userName) {
    Response.ResponseBuilder builder = null;

    // attempt the resume
    try {
      WorkflowProcess process = find(id);
      CustomToken token = process.getRootToken();
      IProcessManagerService processManager =
          (IProcessManagerService) ServiceRegistry.getDefault().lookup(
              IProcessManagerService.class);
      // Resumes from the root token, so the whole process continues from its current node.
      processManager.resume(token);
      logAction(token, userName, "retried");
    } catch (Exception e) {
      logger.error("retry attempt failed on " + id, e);
      return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
    }

    // success
    builder = Response.status(Response.Status.ACCEPTED);
    return builder.build();
  }

  /**
   * Attempts to restart a BPMN process. First, the BPMN which is in motion is
   * cancelled, then the process is restarted. If the process could not be
   * restarted, a 500 is returned
   *
   * @param id The id of the BPMN process
   * @param userName The name of the calling user
   *
   * @return 202 operation accepted on success
   */
  private Response restart(String id, String userName) {

    Response.ResponseBuilder builder = null;
    try {

      WorkflowProcess process = find(id);
      IProcessManagerService processManager =
          (IProcessManagerService) ServiceRegistry.getDefault().lookup(
              IProcessManagerService.class);

      // cancel the process
      Future<CustomToken> future = processManager.cancel(process.getRootToken());
      logAction(process.getRootToken(), userName, "cancelled");

      // observe the cancellation
      CustomToken oldToken = future.get();
      // A null token from the future counts as a successful cancel, and the restart goes ahead.
      if (oldToken != null && oldToken.getStatus() != ProcessStatus.CANCELLED) {
        logger.info("restart attempt failed on " + id + ", process could not be cancelled");
        return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(
            "Can not restart. Failed to cancel workorder " + id));
      }

      // start process
      processManager.restart(process);
      // Restart runs only after cancellation has been observed as complete.
      logAction(process.getRootToken(), userName, "restarted");

    } catch (Exception e) {
      logger.error("restart attempt failed on " + id, e);
      return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
    }

    // success
    builder = Response.status(Response.Status.ACCEPTED);
    return builder.build();
  }

  /**
   * Attempts to cancel a BPMN process. If the process could not be cancelled then a
   * 500 is returned.
   *
   * @param id The id of the BPMN process to be cancelled
   * @param userName The name of the calling user
   *
   * @return a 202 operation accepted on success
   */
  private Response cancel(String id, String userName) {
    Response.ResponseBuilder builder = null;

    // attempt the cancellation
    try {
      WorkflowProcess process = find(id);
      CustomToken token = process.getRootToken();
      IProcessManagerService processManager =
          (IProcessManagerService) ServiceRegistry.getDefault().lookup(
              IProcessManagerService.class);
      // Unlike restart, the cancel future is not awaited here, so 202 only means the cancellation
      // was requested.
      processManager.cancel(token);
      logAction(token, userName, "cancelled");
    } catch (Exception e) {
      logger.error("cancel attempt failed on " + id, e);
      return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
    }

    // success
    builder = Response.status(Response.Status.ACCEPTED);

    return builder.build();
  }

  /**
   * Attempts to find the process based on the supplied process id
   *
   * @param id The id of the process to find
   *
   * @return The process requested
   * @throws RESTException if the id is not numeric or the process cannot be found
   */
  private WorkflowProcess find(String id) throws RESTException {
    try {
      Long idLong;
      IPersistenceService service;
      WorkflowProcess proc;
      // For example, "12" becomes 12L, while "abc" or "" raise NumberFormatException and produce
      // the numeric-id message.
      idLong = Long.valueOf(id);
      service =
          (IPersistenceService) ServiceRegistry.getDefault()
              .lookup(IPersistenceService.class);
      proc = service.get(idLong);
      return proc;
    } catch (NumberFormatException nfe) {
      throw new RESTException("Process with given id " + id
          + " not found, numeric value is expected for id");
    } catch (Exception e) {
      // Matched by exact class name, so subclasses of that exception fall through to the generic
      // message.
      if ("org.hibernate.ObjectNotFoundException".equalsIgnoreCase(e.getClass().getName())) {
        throw new RESTException("Process with given id " + id + " not found");
      } else {
        throw new RESTException(e.getMessage());
      }
    }
  }

  /**
   * Hook for checking whether the current caller may use this service; currently
   * accepts every caller.
   *
   * @throws RESTException if the caller is not authorised to access this feature
   */
  private void validateAccess() throws RESTException {
  }

  /**
   * Ensures the response is converted to the correct http status code and
   * supplies a failure message in the output stream
   *
   * @param status The http status code
   * @param wfe The workflow exception with the related failure message
   *
   * @return the wrapped failure response of the entire operation
   */
  private Response failure(Response.Status status, RESTException wfe) {
    Response.ResponseBuilder builder = Response.status(status);
    // The response body is the exception's JSON form.
    builder.entity(wfe.getErrorAsJSON());
    return builder.build();
  }

  private void logAction(CustomToken token, String userName, String action) {
    String node = token.getCurrentNode().getName();

    // get name of process from token
    String template = token.getProcessInstance().getProcessDefinition().getName();
    logger.info("[User] " + userName + " " + action + " " + token + " (" + node + "), template "
        + template);
  }

  /**
   * Extracts an intent operation from the body of the supplied http request
   *
   * @param request the http request
   * @return the extracted operation
   * @throws IOException on a stream reading error
   */
  private IntentOperation readOperationFromBodyParams(HttpServletRequest request)
      throws IOException, RESTException {

    // create JSON parser
    JsonFactory jfactory = new JsonFactory();
    JsonParser jparser = jfactory.createJsonParser(request.getReader());

    // create object mapper
    ObjectMapper mapper = new ObjectMapper();
    // The body must be a JSON object whose values all map to IntentOperation, for example
    // {"operation":"Retry"}. A value with no matching constant fails mapping.
    JavaType type =
        mapper.getTypeFactory().constructMapLikeType(Map.class, String.class,
            IntentOperation.class);
    try {
      // return the value of the 'operation' key
      @SuppressWarnings("unchecked")
      Map<String, IntentOperation> parameters = mapper.readValue(jparser, type);
      if (parameters == null) {
        return null;
      } else {
        return parameters.get("operation");
      }

    } catch (JsonMappingException jme) {
      // hard coded API error due to not knowing how to handle the supplied
      // operation
      throw new RESTException("Unsupoprted operation");
    }
  }
}
