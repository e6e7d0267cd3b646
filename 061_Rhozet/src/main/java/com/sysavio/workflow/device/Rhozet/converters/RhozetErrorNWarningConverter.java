package com.sysavio.workflow.device.Rhozet.converters;

import com.sysavio.workflow.device.Rhozet.xmlElements.Errors;
import com.sysavio.workflow.device.Rhozet.xmlElements.RhozetError;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Reads the Errors and Warnings lists of a Failures element. Each child element is one entry,
 * its text given either by an "Error" (or "Warning") attribute or by the element's own text:
 * <Errors><Error_0 Error="Source file not found"/></Errors>.
 */
public class RhozetErrorNWarningConverter implements Converter
{
	private static final String ERROR_ATTRIBUTE = "Error";
	private static final String WARNING_ATTRIBUTE = "Warning";

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		return Errors.class.equals(type);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		Errors errors = (Errors) source;
		int i = 0;
		for (RhozetError e : errors.getReasons())
		{
			writer.startNode(ERROR_ATTRIBUTE + "_" + i++);
			writer.addAttribute(ERROR_ATTRIBUTE, e.getError() == null ? "" : e.getError());
			writer.endNode();
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		Errors errors = new Errors();
		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			String text = reader.getAttribute(ERROR_ATTRIBUTE);
			if (text == null)
			{
				text = reader.getAttribute(WARNING_ATTRIBUTE);
			}
			if (text == null)
			{
				text = reader.getValue();
			}
			errors.addreason(new RhozetError(text == null ? null : text.trim()));
			reader.moveUp();
		}
		return errors;
	}
}
