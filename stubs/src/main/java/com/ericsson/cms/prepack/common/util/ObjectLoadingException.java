// Stand-in for com.ericsson.cms.prepack.common.util.ObjectLoadingException (Ericsson CMS prepack common library, not
// on any registry): an object (such as a properties file) could not be loaded.
package com.ericsson.cms.prepack.common.util;

public class ObjectLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectLoadingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectLoadingException(String message) {
        super(message);
    }
}
