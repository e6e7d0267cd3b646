/*
 * Converts ProfileListReply to and from XML for XStream. Writing emits the Success and
 * profile-count attributes, then one Profile element per profile. Reading gathers the reply's
 * attributes and leaf children into a map and reads every child of a ProfileList or Profiles
 * element as a Profile. The success value is set only when one was found. The package-private
 * static attributes helper is shared with JobStatusListConverter.
 */
package com.sysavio.workflow.device.Rhozet.converters;

import com.sysavio.workflow.device.Rhozet.xmlElements.Profile;
import com.sysavio.workflow.device.Rhozet.xmlElements.ProfileListReply;
import com.sysavio.workflow.device.Rhozet.xmlElements.ReplyResponse;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a profile list reply:
 * <Reply Success="true" NrOfProfiles.DWD="1"><ProfileList><Profile GUID="..." Name="..."
 * Category="..." Description="..." ProfileFlags.DWD="0x00000002"/></ProfileList></Reply>.
 * Each value may also come as a child element of the same name.
 */
public class ProfileListReplyConverter implements Converter
{
	private static final String PROFILE = "Profile";

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		return ProfileListReply.class.equals(type);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		ProfileListReply reply = (ProfileListReply) source;
		writer.addAttribute(ReplyResponse.SUCCESSTAG, String.valueOf(reply.getSuccess()));
		writer.addAttribute(ProfileListReply.NROFPROFILESDOTDWDTAG, String.valueOf(reply.getNrOfProfiles()));
		writer.startNode(ProfileListReply.PROFILELIST);
		if (reply.getProfile() != null)
		{
			for (Profile p : reply.getProfile())
			{
				writer.startNode(PROFILE);
				writer.addAttribute(Profile.GUIDTAG, p.getGuid());
				// A null name, category or description is written as an empty attribute.
				writer.addAttribute(Profile.NAMETAG, p.getName() == null ? "" : p.getName());
				writer.addAttribute(Profile.CATEGORYTAG, p.getCategory() == null ? "" : p.getCategory());
				writer.addAttribute(Profile.DESCRITIONTAG, p.getDescription() == null ? "" : p.getDescription());
				// Flags are written as eight uppercase hex digits, so 2 becomes 0x00000002, which
				// Long.decode in readProfile reads back as 2.
				writer.addAttribute(Profile.PROFILEFLAGSTAG, String.format("0x%08X", p.getProfileFlags()));
				writer.endNode();
			}
		}
		writer.endNode();
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		ProfileListReply reply = new ProfileListReply();
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		Map<String, String> values = attributes(reader);
		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			String name = reader.getNodeName();
			// Either name is accepted for the list element.
			if (ProfileListReply.PROFILELIST.equals(name) || "Profiles".equals(name))
			{
				while (reader.hasMoreChildren())
				{
					reader.moveDown();
					profiles.add(readProfile(reader));
					reader.moveUp();
				}
			}
			else if (!reader.hasMoreChildren())
			{
				values.put(name, reader.getValue());
			}
			reader.moveUp();
		}
		String success = values.get(ReplyResponse.SUCCESSTAG);
		// Without a Success value, the reply keeps the success value it had when constructed.
		if (success != null)
		{
			reply.setSuccess(success);
		}
		reply.setProfiles(profiles);
		return reply;
	}

	private Profile readProfile(HierarchicalStreamReader reader)
	{
		// Child element text overwrites an attribute of the same name.
		Map<String, String> values = attributes(reader);
		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			values.put(reader.getNodeName(), reader.getValue());
			reader.moveUp();
		}
		String flags = values.get(Profile.PROFILEFLAGSTAG);
		// Missing or blank flags give 0. Long.decode accepts hex with 0x or #, octal with a
		// leading 0, or decimal, so "0x00000002" and "2" both give 2. intValue keeps the low 32
		// bits, so "0xFFFFFFFF" gives -1. Text that is not a number throws NumberFormatException.
		return new Profile(values.get(Profile.GUIDTAG), values.get(Profile.NAMETAG), values.get(Profile.CATEGORYTAG),
				values.get(Profile.DESCRITIONTAG), flags == null || flags.trim().isEmpty() ? 0 : Long.decode(flags.trim()).intValue());
	}

	@SuppressWarnings("rawtypes")
	static Map<String, String> attributes(HierarchicalStreamReader reader)
	{
		// A new map on each call, so callers can add children's values to it.
		Map<String, String> values = new HashMap<String, String>();
		for (Iterator it = reader.getAttributeNames(); it.hasNext();)
		{
			String name = (String) it.next();
			values.put(name, reader.getAttribute(name));
		}
		return values;
	}
}
