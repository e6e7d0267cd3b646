package com.sysavio.workflow.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.FieldChecks;

/**
 * Extends the Struts FieldChecks class to include custom validation logic for some fields
 * on a form.
 *
 */
public class CustomFieldChecks extends FieldChecks {
    
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger(CustomFieldChecks.class);

    /**
     * Verifies that the specified field satisfies the specified mask, if any, but first determines
     * if the field should be validated.
     * 
     * @param bean The bean validation is being performed on.
     * @param va The ValidatorAction that is currently being performed.
     * @param field The Field object associated with the current field that is being validated.
     * @param errors The ActionErrors object to add errors to if any validation errors occur.
     * @param validator The Validator instance, used to access other field values.
     * @param request The current request object.
     */
    // only validate the mask when the request's method matches the field's "method" var.
    public static boolean validateMask(Object bean, ValidatorAction va, Field field, ActionMessages errors,
            Validator validator, HttpServletRequest request) {
        // The comparison ignores case. If the request lacks the "method" parameter, or the field
        // defines no "method" var, the mask check is skipped.
        String method = field.getVarValue("method");
        String requestMethod = request.getParameter("method");
        logger.debug("method=" + method +", requestMethod=" + requestMethod);
        if (requestMethod != null && requestMethod.equalsIgnoreCase(method)) {
            return FieldChecks.validateMask(bean, va, field, errors, validator, request);
        }
        // A skipped check counts as passing, so no error is added to errors.
        return true;
    }
}
