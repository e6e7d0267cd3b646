package com.sysavio.workflow.driver.template.coder;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ExtendedTransition;
import com.sysavio.workflow.core.util.Reflection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;
import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * <pre>Title: node transition serializer
 * Description: the transition is the connection between different nodes.
 * <p>
 * Only the transition id, the template full name, the from and to node names, the transition name,
 * its events and exception handlers are written. On deserialization a new {@link ExtendedTransition}
 * is created and cached in the resource binder together with the from and to node names, since the
 * node instances themselves are not serialized.</pre>
 */
public class TransitionSerializer extends FSTBasicObjectSerializer {

	private static final Logger LOGGER = Logger.getLogger(TransitionSerializer.class);
	TemplateNodeResourceBinder binder = TemplateNodeResourceBinder.get();

	// to keep the predecessor/successor node info, the transition
	// is cached together with its from/to node names while deserializing.

	@Override
	public void writeObject(FSTObjectOutput out, Object toWrite, FSTClazzInfo clzInfo, FSTClazzInfo.FSTFieldInfo referencedBy,
			int streamPosition) throws IOException {

		ExtendedTransition trans = (ExtendedTransition) toWrite;

		// The owning process definition must be a WorkflowTemplate; a null one fails at
		// getFullName.
		WorkflowTemplate template = (WorkflowTemplate) trans.getProcessDefinition();

		// Field order here must match the reads in instantiate exactly: id, template full name,
		// from, to, name, events, handlers.
		out.writeLong(trans.getId());
		writeString(out, template.getFullName());
		writeString(out, toName(trans.getFrom()));
		writeString(out, toName(trans.getTo()));
		writeString(out, trans.getName());
		out.writeObject(trans.getEvents());
		out.writeObject(trans.getExceptionHandlers());

		verifyNode(trans, template);
	}

	/**
	 * Runs after writing and only for a from/to node that the template cannot find by its name.
	 */
	private void verifyNode(ExtendedTransition transition, WorkflowTemplate template) {
		// check the predecessor/successor node, if present, can be found by name in the template
		if ((transition.getFrom() != null) && (template.findNode(toName(transition.getFrom())) == null)) {
			findNode(transition.getFrom(), template);
		}
		if ((transition.getTo() != null) && (template.findNode(toName(transition.getTo())) == null)) {
			findNode(transition.getTo(), template);
		}
	}

	private void findNode(Node node, WorkflowTemplate template) {
		binder.initTemplateNodeInfo(template);
		binder.findBindedNode(template, node.getName());
		
		binder.verifyActionClass(node);

	}

	/**
	 * A null node is written as "" rather than "NULL", so it reads back as "", not null.
	 */
	private String toName(Node node) {
		return node == null ? "" : node.getName();
	}

	/**
	 * Left empty because instantiate already consumes every field of the stream.
	 */
	@Override
	public void readObject(FSTObjectInput in, Object toRead, FSTClazzInfo clzInfo, FSTClazzInfo.FSTFieldInfo referencedBy)
			throws Exception {
		// nothing to do, currently all the code does in {@link #instantiate}
	}

	@Override
	public boolean alwaysCopy() {
		return true;
	}

	@Override
	public Object instantiate(Class objectClass, FSTObjectInput in, FSTClazzInfo serializationInfo,
			FSTClazzInfo.FSTFieldInfo referencee, int streamPosition) throws Exception {
		long id = in.readLong();
		String templateFullname = readString(in);
		String fromNodeName = readString(in);
		String toNodeName = readString(in);
		String name = readString(in);

		// the transition's 'from' and 'to' node both maybe null based on the
		// workflow structure.

		ExtendedTransition trans = new ExtendedTransition(name);
		// The id cannot be passed to the constructor, so it is set on the protected field by
		// reflection.
		Reflection.reflectSetProtectedFieldValue(id, trans, "id");

		Map events = (Map) in.readObject();
		if (events != null) {
			// Only the map values are added; addEvent places each event itself, so the keys are
			// not used.
			for (Object k : events.keySet()) {
				Event event = (Event) events.get(k);
				trans.addEvent(event);
			}
		}

		List handlers = (List) in.readObject();
		if (handlers != null) {
			for (Object handler : handlers) {
				trans.addExceptionHandler((ExceptionHandler) handler);
			}
		}

		// keep the transition with its from/to node names in the binder
		binder.cacheTransition(templateFullname, new TransitionWrapper(trans, fromNodeName, toNodeName));
		
		return trans;
	}

	private String readString(FSTObjectInput in) throws IOException {
		String s = in.readUTF();
		// "NULL" marks a null value, so a real string "NULL" also reads back as null.
		return s != null && !"NULL".equals(s) ? s : null;
	}

	private void writeString(FSTObjectOutput out, String s) throws IOException {
		out.writeUTF(s == null ? "NULL" : s);
	}

}
