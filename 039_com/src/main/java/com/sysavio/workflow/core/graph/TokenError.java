/*
 * Holds one error recorded for a token, with its category, text and time. The message comes in
 * three forms: text from the "WorkflowProcessMessage" bundle, text from
 * WorkflowMessageBundleHelper, or the bare key. For the subprocess-failure, timeout and loop
 * categories the stored message is ignored, and the text is built from the key plus the subprocess
 * id or the current node name. Every other category returns the stored message.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.util.WorkflowMessageBundleHelper;

import java.util.Date;
import java.util.ResourceBundle;

public class TokenError {

    public static final String KEY_SUBPROCESS_FAILED = "token.error.subprocessFailed";
    public static final String KEY_TIMEOUT = "token.error.timeOutError";
    public static final String KEY_LOOP_EXCEEDED = "token.error.loopExceededError";

    /**
     * Read when a message is requested, not when the error is built, so the subprocess id and node
     * name reflect the token at that time.
     */
    private CustomToken token;
    private ErrorCategory category;
    private String message;
    private Date time;

    public TokenError(CustomToken token, ErrorCategory category, String message, Date time) {
        this.token = token;
        this.category = category;
        this.message = message;
        this.time = time;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    public String getMessage() {
        // The bundle is looked up with the default locale on each call, and getString throws
        // MissingResourceException for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("WorkflowProcessMessage");
        if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
            return bundle.getString(KEY_SUBPROCESS_FAILED) + " " + token.getSubProcessInstance().getId();

        } else if (category == ErrorCategory.TIMEOUT) {
            return bundle.getString(KEY_TIMEOUT) + " " + token.getCurrentNode().getName();

        } else if (category == ErrorCategory.INFINITE_LOOP) {
            return bundle.getString(KEY_LOOP_EXCEEDED);

        } else {
            return message;
        }
    }

    public String getLocalizedMessage() {
        if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
            // Follows the same branches as getMessage, but the key text comes from
            // WorkflowMessageBundleHelper.
            return WorkflowMessageBundleHelper.getWorkflowMessage(KEY_SUBPROCESS_FAILED) + " " + token.getSubProcessInstance().getId();

        } else if (category == ErrorCategory.TIMEOUT) {
            return WorkflowMessageBundleHelper.getWorkflowMessage(KEY_TIMEOUT) + " " + token.getCurrentNode().getName();

        } else if (category == ErrorCategory.INFINITE_LOOP) {
            return WorkflowMessageBundleHelper.getWorkflowMessage(KEY_LOOP_EXCEEDED);

        } else {
            return message;
        }
    }

    /**
     * Get error messages with key instead of the text.
     */
    public String getMessageWithKey() {
        if (category == ErrorCategory.CHILD_PROCESS_FAILED) {
            return KEY_SUBPROCESS_FAILED + " " + token.getSubProcessInstance().getId();

        } else if (category == ErrorCategory.TIMEOUT) {
            // Example: a timeout at node "Copy" gives "token.error.timeOutError Copy".
            return KEY_TIMEOUT + " " + token.getCurrentNode().getName();

        } else if (category == ErrorCategory.INFINITE_LOOP) {
            return KEY_LOOP_EXCEEDED;

        } else {
            return message;
        }
    }

    public Date getTime() {
        return time;
    }

}
