package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.util.List;

/**
 * The abstract class helps to decouple message in/out.
 * This class is still abstract and package-private, further implementation
 * make it public should be functional-atomic components.
 * 
 */
abstract class AbstractMessageDispatcher extends AbstractDispatcher {
	
	private WorkflowMessage request;
	
	
	public AbstractMessageDispatcher(IDispatcherConfiguration conf,
			IDestination destination) {
		super(conf, destination);
	}

	public final IMessage send(IMessage message) throws DispatcherException{
		
		WPCLConverter converter = new WPCLConverter();
		IMessage ret = null;
		request = null;
		try {
			request = converter.convert(message);
			WorkflowMessage response = send();
			ret = converter.convert(response);
		} catch (Exception e) {
			try {
				WorkflowMessage response = generateNackMessage(e.getMessage());
				ret = converter.convert(response);
			} catch (Exception e1) {
				// if even the nack cannot be built or converted, null is returned
			}
			
		}
		
		
		return ret;
	}
	
	/**
	 * @return The original request. Not recommended putting results there.
	 */
	protected WorkflowMessage getRequest(){
		return request;
	}
	
	protected WorkflowMessage createAckResponse(){
		return WorkflowMessageFactory.createAckMessage(request);
	}
	
	/**
	 * The method put user's logic. The request could retrieved using {@link #getRequest()}
	 * method then {@link #createAckResponse()} provided as response/result snapshot. 
	 */
	protected abstract WorkflowMessage send() throws Exception;
	/**
	 * Helper method to retrieve parameter from request. IMPORTANT: This method only
	 * retrieve the StringValue, in other case, clients should use {@link #getRequest()} instead.
	 */
	protected String getParameter(String name){
		Object value = request.getParameterValue(name);
		if(value instanceof String){ 
			return value.toString();
		}
		throw new RuntimeException("Parameter "+ name + " is required");
		
	}
	
	protected int getIntegerParameter(String name) {
		Object value = request.getParameterValue(name);
		if (value instanceof String) {
			return Integer.valueOf((String)value);
		}
		throw new RuntimeException("Parameter "+ name + " is required");
	}
	
	@SuppressWarnings("unchecked")
	protected List<String> getListParameter(String name) {
		Object value = request.getParameterValue(name);
		if (value instanceof List<?>) {
			return (List<String>) value;
		}
		throw new RuntimeException("Parameter " + name + " is required");
	}
	
	protected WorkflowMessage generateNackMessage(String errorMessage){
		WorkflowMessage response = WorkflowMessageFactory.createNackMessage(request);
		response.putValue("error-message", errorMessage);
		return response;
		
	}
}
