package com.sysavio.workflow.adaptor.internal;

import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.AdaptorRuntimeException;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;

/**
 * A factory class for creating instances of the {@link IAdaptorResponse} type.
 */
public class AdaptorResponseFactory {

    /**
     * Create a new instance of the this class.
     *
     * @return An instance of this class.
     */
    public static AdaptorResponseFactory newInstance() {
        // The factory holds no state, so a fresh instance per call is equivalent.
        return new AdaptorResponseFactory();
    }

    /**
     * Create an {@link IAdaptorResponse} object. Since this is based on the given {@link IAdaptorRequest} and does
     * not handle any incoming messages or create any errors, an {@link AdaptorRuntimeException} is thrown if there
     * is no input.
     *
     * @param request
     *            The {@link IAdaptorRequest} from which to create an {@link IAdaptorResponse}.
     *
     * @return An {@link IAdaptorResponse}.
     */
    public IAdaptorResponse createDefaultResponse(IAdaptorRequest request) {
        // A null request fails here with a NullPointerException.
        IMessage message = request.getMessage();

        if (message == null) {
            throw new AdaptorRuntimeException("Message cannot be null");
        }

        // The request message is only checked for null. The response starts with a new, separate
        // MessageImpl, not the request's message.
        return new AdaptorResponseImpl(new MessageImpl());
    }

    private AdaptorResponseFactory() {
    }
}
