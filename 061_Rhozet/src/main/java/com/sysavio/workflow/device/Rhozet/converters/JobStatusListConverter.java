/*
 * Converts JobStatusList to and from XML for XStream. Writing puts the two counts in attributes
 * and each job under Jobs, through the marshalling context. Reading first takes the element's
 * attributes and lets same-named child text replace them. Each child of Jobs becomes a
 * QueryInfoReply: it is copied to XML text and parsed with a private XStream set up in the
 * constructor.
 */
package com.sysavio.workflow.device.Rhozet.converters;

import com.sysavio.workflow.device.Rhozet.xmlElements.JobStatusList;
import com.sysavio.workflow.device.Rhozet.xmlElements.QueryInfoReply;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.copy.HierarchicalStreamCopier;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads the JobStatusList of a job list status reply:
 * <JobStatusList TotalNrOfJobs.DWD="2" NrOfJobs.DWD="2"><Jobs><QueryInfo .../><QueryInfo .../></Jobs></JobStatusList>.
 * The counts may also come as child elements; each QueryInfo record is read as a QueryInfoReply.
 */
public class JobStatusListConverter implements Converter
{
	private static final String JOBS = "Jobs";
	private static final String QUERYINFO = "QueryInfo";

	/**
	 * NoNameCoder leaves element and attribute names, dotted ones included, as written instead of
	 * escaping them.
	 */
	private final XStream queryInfoStream = new XStream(new DomDriver("UTF-8", new NoNameCoder()));

	public JobStatusListConverter()
	{
		queryInfoStream.alias(QUERYINFO, QueryInfoReply.class);
		// The "**" wildcard allows QueryInfoReply's package and every package below it.
		queryInfoStream.allowTypesByWildcard(new String[] { QueryInfoReply.class.getPackage().getName() + ".**" });
		QueryInfoReply.setXstreamObj(queryInfoStream);
	}

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		return JobStatusList.class.equals(type);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		JobStatusList list = (JobStatusList) source;
		writer.addAttribute(JobStatusList.TOTALNROFJOBSDOTDWDTAG, String.valueOf(list.getTotalNrOfJobs()));
		writer.addAttribute(JobStatusList.NROFJOBSDOTDWDTAG, String.valueOf(list.getNrOfJobs()));
		writer.startNode(JOBS);
		// A null job list still writes an empty Jobs element.
		if (list.getJobs() != null)
		{
			for (QueryInfoReply qir : list.getJobs())
			{
				writer.startNode(QUERYINFO);
				context.convertAnother(qir);
				writer.endNode();
			}
		}
		writer.endNode();
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		JobStatusList list = new JobStatusList();
		ArrayList<QueryInfoReply> jobs = new ArrayList<QueryInfoReply>();
		// Attributes go in first, so a later child element of the same name replaces the
		// attribute's value.
		Map<String, String> values = ProfileListReplyConverter.attributes(reader);
		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			String name = reader.getNodeName();
			if (JOBS.equals(name))
			{
				while (reader.hasMoreChildren())
				{
					reader.moveDown();
					// Each child of Jobs is read as a QueryInfoReply, whatever its element name.
					jobs.add(readQueryInfo(reader));
					reader.moveUp();
				}
			}
			else
			{
				values.put(name, reader.getValue());
			}
			reader.moveUp();
		}
		list.setJobs(jobs);
		// The first key is tried before the second. A value of " 2 " under either key gives "2",
		// and when neither key is present the count is null.
		list.setTotalNrOfJobs(value(values, JobStatusList.TOTALNROFJOBSDOTDWDTAG, JobStatusList.TOTALNROFJOBSDWDTAG));
		list.setNrOfJobs(value(values, JobStatusList.NROFJOBSDOTDWDTAG, JobStatusList.NROFJOBSDWDTAG));
		return list;
	}

	/**
	 * Copies the record under the reader and parses it with the QueryInfo mapping.
	 */
	private QueryInfoReply readQueryInfo(HierarchicalStreamReader reader)
	{
		StringWriter xml = new StringWriter();
		// The copier walks the record's whole subtree and leaves the reader on the record, so the
		// caller's moveUp still pairs with its moveDown. The copied root keeps its own element
		// name, which the QueryInfo alias maps to QueryInfoReply.
		new HierarchicalStreamCopier().copy(reader, new PrettyPrintWriter(xml, new NoNameCoder()));
		return (QueryInfoReply) queryInfoStream.fromXML(xml.toString());
	}

	private static String value(Map<String, String> values, String dotted, String underscored)
	{
		String value = values.get(dotted);
		return value != null ? value.trim() : (values.get(underscored) != null ? values.get(underscored).trim() : null);
	}
}
