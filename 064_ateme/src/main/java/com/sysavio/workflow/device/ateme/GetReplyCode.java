package com.sysavio.workflow.device.ateme;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.w3c.dom.Element;

/**
 * Reads the transcoder's replies. A request is answered with <reply code='ok' text='...'/>;
 * a job_get_update with <job_update uuid='...' percent='42' state='encoding' error='...'/>.
 */
public class GetReplyCode {

  private static final String CODE = "code";
  private static final String TEXT = "text";
  private static final String PERCENT = "percent";
  private static final String STATE = "state";
  private static final String ERROR = "error";

  private GetReplyCode() {
  }

  /**
   * Returns {percent, state} for a job update, or {code, text} for any other reply. An absent
   * value is null.
   */
  public static String[] getServerResponse(String response) {
    Element root = parse(response);
    if (root.hasAttribute(STATE) || root.hasAttribute(PERCENT)) {
      return new String[] { attribute(root, PERCENT), attribute(root, STATE) };
    }
    String text = attribute(root, TEXT);
    if (text == null && root.getTextContent().trim().length() > 0) {
      text = root.getTextContent().trim();
    }
    return new String[] { attribute(root, CODE), text };
  }

  public static JobStatus getJobStatus(String response) {
    Element root = parse(response);
    String error = attribute(root, ERROR);
    if (error == null && attribute(root, STATE) == null) {
      // a refused request: the reply carries a code and its text
      error = attribute(root, CODE) + " " + attribute(root, TEXT);
    }
    return new JobStatus(attribute(root, STATE), attribute(root, PERCENT), error);
  }

  private static Element parse(String response) {
    if (response == null) {
      throw new AdaptorRuntimeException("No reply from the transcoder");
    }
    try {
      return XMLDocumentUtility.loadXml(response).getDocumentElement();
    } catch (Exception e) {
      throw new AdaptorRuntimeException("Unreadable reply from the transcoder: " + response, e);
    }
  }

  private static String attribute(Element element, String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }
}
