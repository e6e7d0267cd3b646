/*
 * An exception that carries a list of Error entries and renders them as JSON in several shapes.
 * getMessage, getErrorMessage and getErrorAsJSON use only the first entry. getErrorsListAsJSON
 * writes every entry; if writing fails, it logs the failure and returns whatever text was
 * produced.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RESTException extends Exception{

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RESTException.class));

    private static final long serialVersionUID = 1L;

    private List<Error> errors;

    /**
     * The entries of the given list are copied into a list owned by this exception.
     */
    public RESTException(List<Error> errors){
        if(this.errors == null){
            this.errors = new ArrayList<Error>();
        }
        this.errors.addAll(errors);
    }

    public RESTException(Error error){
        if(errors == null){
            errors = new ArrayList<Error>();
        }
        errors.add(error);
    }

    public RESTException(String message){
        if(errors == null){
            errors = new ArrayList<Error>();
        }
        // The entry has a null code, so getErrorsListAsJSON writes only its message.
        Error exp = new Error(null, message);
        errors.add(exp);
    }

    public String getErrorAsJSON(){
        // The first entry's toString() text is embedded as the single element of an Error array.
        return "{\"Errors\":{\"Error\":[\"" + errors.get(0) + "\" ] }}";
    }

    @Override
    public String getMessage() {
        return errors != null ? errors.get(0).getMessage() : "";
    }
    
    public String getErrorMessage() {
        String message = String.valueOf(errors != null ? errors.get(0).getMessage() : "");
        // quoteAsString escapes quotes, backslashes and control characters, so the message forms
        // valid JSON string content.
        return "{\"message\": \"" + new String(JsonStringEncoder.getInstance().quoteAsString(message)) + "\"}";
    }

    public List<Error> getErrors() {
        if (errors == null) {
            errors = new ArrayList<Error>();
        }
        return errors;
    }

    public String getErrorsListAsJSON() {

        Writer writer = new StringWriter();
        JsonFactory factory = new JsonFactory();
        try {
            try (JsonGenerator generator = factory.createGenerator(writer)) {

                generator.writeStartObject();
                generator.writeArrayFieldStart("errors");

                for (Error error : errors) {

                    generator.writeStartObject();
                    // The code field is omitted when the code is null, empty or only whitespace.
                    if(StringUtils.isNotBlank(error.getCode())){
                        generator.writeStringField("code", error.getCode());
                    }
                    generator.writeStringField("message", error.getMessage());
                    generator.writeEndObject();
                }

                generator.writeEndArray();
                generator.writeEndObject();

                generator.flush();
            }

        } catch (Exception e) {
            // After a failure only a warning is logged, and the partial text written so far is
            // returned.
            LOGGER.warn(e.getMessage());
        }

        return writer.toString();
    }

}
