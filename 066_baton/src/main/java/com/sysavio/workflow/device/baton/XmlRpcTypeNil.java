package com.sysavio.workflow.device.baton;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.NullParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.NullSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.SAXException;

/**
 * Type factory of the BATON client that reads and writes null values as the <nil/> element, with
 * or without the extensions namespace, whatever the client's extension setting.
 */
public class XmlRpcTypeNil extends TypeFactoryImpl {

	public XmlRpcTypeNil(XmlRpcController controller) {
		super(controller);
	}

	@Override
	public TypeParser getParser(XmlRpcStreamConfig config, NamespaceContextImpl context, String uri, String localName) {
		if (NullSerializer.NIL_TAG.equals(localName)) {
			return new NullParser();
		}
		return super.getParser(config, context, uri, localName);
	}

	@Override
	public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object) throws SAXException {
		if (object == null) {
			return new NullSerializer();
		}
		return super.getSerializer(config, object);
	}
}
