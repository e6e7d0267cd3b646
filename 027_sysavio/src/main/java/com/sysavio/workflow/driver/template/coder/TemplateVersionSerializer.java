/*
 * Custom FST serializer for TemplateSerializerVersion that writes only the version string. On
 * reading, instantiate reads the string back, checks it against the current version and builds a
 * new instance. readObject is left empty because instantiate has already used up the data. A
 * mismatch makes TemplateSerializerVersion.verify throw IllegalArgumentException, so decoding a
 * template stored under another version stops there.
 */
package com.sysavio.workflow.driver.template.coder;

import java.io.IOException;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * A custom serializer for TemplateVersion.
 * 
 * 
 */
public class TemplateVersionSerializer extends FSTBasicObjectSerializer {
	TemplateNodeResourceBinder cache = TemplateNodeResourceBinder.get();

	@Override
	public void writeObject(FSTObjectOutput out, Object toWrite, FSTClazzInfo clzInfo, FSTClazzInfo.FSTFieldInfo referencedBy, int streamPosition)
			throws IOException {
		TemplateSerializerVersion serializerVersion = (TemplateSerializerVersion) toWrite;
		writeString(out, serializerVersion.getVersion());
	}

	@Override
	public void readObject(FSTObjectInput in, Object toRead, FSTClazzInfo serializationInfo, FSTClazzInfo.FSTFieldInfo referencedBy) throws Exception {
	}

	@Override
	public boolean alwaysCopy() {
		return true;
	}

	@Override
	public Object instantiate(Class objectClass, FSTObjectInput in, FSTClazzInfo serializationInfo, FSTClazzInfo.FSTFieldInfo referencee,
			int streamPosition) throws Exception {
		// A stored null comes back as null here, which fails verify and shows up in the message as
		// N/A.
		String version = readString(in);
		TemplateSerializerVersion.verify(version);
		return new TemplateSerializerVersion(version);
	}

	private String readString(FSTObjectInput in) throws IOException {
		String value = in.readUTF();
		return value == null || "NULL".equals(value) ? null : value;
	}

	private void writeString(FSTObjectOutput out, String value) throws IOException {
		// writeUTF is not given null. The literal NULL is written instead and turned back into
		// null by readString.
		out.writeUTF(value == null ? "NULL" : value);
	}
}
