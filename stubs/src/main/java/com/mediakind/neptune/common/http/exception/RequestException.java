// Stand-in for com.mediakind.neptune.common.http.exception.RequestException (MediaKind Neptune common library, not
// on any registry): an unchecked failure of a request, thrown by CommonHttpClient when the server can't be reached
// or an answer is refused by validateResponse.
package com.mediakind.neptune.common.http.exception;

public class RequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The HTTP status of the refused answer; -1 when no answer came. */
    private final int statusCode;

    public RequestException(String message) {
        this(message, -1);
    }

    public RequestException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
    }

    public RequestException(Throwable cause) {
        super(cause);
        this.statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
