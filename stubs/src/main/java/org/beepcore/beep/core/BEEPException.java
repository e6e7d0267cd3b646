// Stand-in for org.beepcore.beep.core.BEEPException (beepcore-java, not on any registry): a BEEP session or channel
// failure.
package org.beepcore.beep.core;

public class BEEPException extends Exception {

    private static final long serialVersionUID = 1L;

    public BEEPException(String message) {
        super(message);
    }

    public BEEPException(String message, Throwable cause) {
        super(message, cause);
    }

    public BEEPException(Throwable cause) {
        super(cause);
    }
}
