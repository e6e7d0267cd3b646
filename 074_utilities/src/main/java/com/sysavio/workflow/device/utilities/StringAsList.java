/*
 * Splits the string parameter on commas into a list of trimmed items returned in an ack under
 * list.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Component design rationale: comma as delimiter
 *
 */
public class StringAsList extends AbstractMessageDispatcher {

	private static final String REGEX = ",";
	private static final String STRING = "string";
	private static final String LIST = "list";

	public StringAsList(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}
	
	@Override
	protected WorkflowMessage send() throws Exception{
		WorkflowMessage response = createAckResponse();
		List<String> list = stringAsList();
		response.putValue(LIST,list);
		return response;
	}
	/**
	 * convert comma seperated string into List<String>
	 * 
	 * @throws DispatcherException
	 */
	private List<String> stringAsList() throws DispatcherException {
		String s = getParameter(STRING);
		// A blank string gives an empty list; a missing or non-string parameter makes getParameter
		// throw, which the base dispatcher turns into a nack.
		if (s == null || s.trim().isEmpty()) {
			return new ArrayList<String>();
		}
		// split drops trailing empty fields: "a, b ," gives [a, b], and "," alone gives no fields,
		// hence the length check.
		String[] array = s.split(REGEX);
		if (array == null || array.length == 0) {
			return new ArrayList<String>();
		}
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].trim();
		}
		// The list is fixed-size and backed by the array, so callers cannot add or remove
		// elements.
		return Arrays.asList(array);
	}
}
