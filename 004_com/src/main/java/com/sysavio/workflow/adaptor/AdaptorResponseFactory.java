package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;

/**
 * Creates {@link IAdaptorResponse} instances.
 */
public class AdaptorResponseFactory {

	private AdaptorResponseFactory() {
	}

	/**
	 * Factory method.
	 * 
	 * @return a new instance of {@link AdaptorResponseFactory}
	 */
	public static AdaptorResponseFactory newInstance() {
		return new AdaptorResponseFactory();
	}

	/**
	 * Creates a {@link IAdaptorResponse} as a response to the specified request.
	 * 
	 * @param request
	 *            the request, cannot be null
	 * @return an instance of {@link IAdaptorResponse}
	 */
	public IAdaptorResponse createDefaultResponse(IAdaptorRequest request) {
		IMessage msg = request.getMessage();
		// A request whose message is null, such as one made from a SOAP body with no element, is
		// rejected here.
		if (msg == null) {
			throw new AdaptorRuntimeException("Message cannot be null");
		}
		// The response carries a new, empty message; nothing from the request is copied into it.
		return new AdaptorResponseImpl(new MessageImpl());
	}

}
