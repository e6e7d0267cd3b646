package com.sysavio.workflow.pluginmanager.util;

import com.sysavio.workflow.pluginmanager.entities.AdaptorDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ManagementDescriptor;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ScopeDescriptor;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;

/**
 * Class-design: 
 * 	This class is designed in such a fashion that it encapsulates the creation
 * of known extension types.
 */
public final class ExtensionParser {

	
	private ExtensionParser() {
		// this class is a static utility class
	}
	
	/**
	 * Parse a Resource Type extension.
	 * 
	 * @param extension - the plugin extension that contains the Resource Type metadata
	 * @param loader - the class loader used to bootstrap the Resource Type classes
	 * @return a new instance of ResourceTypeDescriptor, built from the plugin extension and class loader
	 */
	public static ResourceTypeDescriptor parseResourceTypeExtension(Extension extension, ClassLoader loader) {
		// Only description and communication are null-checked. systemId, name, createDate and
		// management are read directly, so each must be present in the extension.
		ResourceTypeDescriptor result = new ResourceTypeDescriptor();
		result.setExtensionId(extension.getId());
		// The plugin id comes from the declaring plugin, not from a parameter of the extension.
		result.setPluginId(extension.getDeclaringPluginDescriptor().getId());
		
		Parameter param = extension.getParameter("systemId");
		result.setSystemId(param.valueAsString());
		
		param = extension.getParameter("name");
		result.setName(param.valueAsString());
		
		param = extension.getParameter("createDate");
		result.setCreateDate(param.valueAsDate());
		
		param = extension.getParameter("description");
		if (param != null) {
			result.setDescription(param.valueAsString());
		}
		
		param = extension.getParameter("communication");
		if (param != null) {
			parseCommunication(param, result);
		}

		// Unlike communication, management is not guarded. parseManagement reads from it at once,
		// so it is required.
		param = extension.getParameter("management");
		parseManagement(param, result);
		
		// The loader is only stored here; nothing in the parsing above uses it.
		result.setClassLoader(loader);
		return result;
	}
	
	/**
	 * Parse the communication sub-parameters of the Resource Type extension.
	 * 
	 * @param parameter - the plugin extension parameter that contains the communication metadata
	 * @param descriptor - the descriptor that will contain the parsed communication metadata
	 */
	private static void parseCommunication(Parameter parameter, ResourceTypeDescriptor descriptor) {
		// Once communication is present, both messages and adaptor must be present too.
		Parameter param = parameter.getSubParameter("messages");
		parseMessages(param, descriptor);
		
		param = parameter.getSubParameter("adaptor");
		parseAdaptor(param, descriptor);
	}
	
	/**
	 * Parse the messages sub-parameters of the Resource Type extension.
	 * 
	 * @param parameter - the plugin extension parameter that contains the messages metadata
	 * @param descriptor - the descriptor that will contain the parsed messages metadata
	 */
	private static void parseMessages(Parameter parameter, ResourceTypeDescriptor descriptor) {
		// Hashtable rejects null keys and values. The UID fallback below guarantees a non-null
		// key.
		Map<String, MessageDescriptor> messageMap = new Hashtable<String, MessageDescriptor>();
		
		// get the default protocol
		// this will be the default protocol value for all messages for which a protocol is not specified
		Parameter param = parameter.getSubParameter("defaultProtocol");
		// defaultProtocol is required. It is used for every message that declares no protocol of
		// its own.
		String defaultProtocol = param.valueAsString();
		descriptor.setDefaultProtocol(defaultProtocol);
		
		// Only messages without a uid advance this counter. For example, if the first and third
		// messages lack one, they get UNKNOWN_UID_0 and UNKNOWN_UID_1.
		int missingUIDCounter = 0;
		
		Collection<Parameter> messages = parameter.getSubParameters("message");

		for (Parameter message : messages) {
			MessageDescriptor messageDesc = new MessageDescriptor();
	
			// required
			param = message.getSubParameter("name");
			messageDesc.setName(param.valueAsString());
			
			// optional
			param = message.getSubParameter("uid");
			messageDesc.setUID(param != null ? param.valueAsString() : null);
			
			// optional
			param = message.getSubParameter("protocol");
			String protocol = param != null ? param.valueAsString() : defaultProtocol;
			messageDesc.setProtocol(protocol);
			
			// optional
			param = message.getSubParameter("description");
			if (param != null) {
				messageDesc.setDescription(param.valueAsString());
			}
			
			// This runs after the optional uid is read, so only a missing uid is replaced.
			if (messageDesc.getUID() == null) {
				messageDesc.setUID("UNKNOWN_UID_" + Integer.toString(missingUIDCounter++));
			}
			
			// Entries are keyed by UID, so a later message with the same UID replaces the earlier
			// one. This includes a declared uid that equals a generated one.
			messageMap.put(messageDesc.getUID(), messageDesc);
		}
		
		descriptor.setMessages(messageMap);
	}
	
	/**
	 * Parse the adaptor sub-parameters of the Resource Type extension.
	 * 
	 * @param parameter - the plugin extension parameter that contains the adaptor metadata
	 * @param descriptor - the descriptor that will contain the parsed communication metadata
	 */
	private static void parseAdaptor(Parameter parameter, ResourceTypeDescriptor descriptor) {
		AdaptorDescriptor adaptorDesc = new AdaptorDescriptor();
		
		// default wins whenever it is present. custom is read only when default is absent, and
		// then custom and its class must both exist.
		Parameter param = parameter.getSubParameter("default");
		if (param != null) {
			Parameter child = param.getSubParameter("messageIdentifierClass");
			if (child != null) {
				adaptorDesc.setMessageIdentifierClass(child.valueAsString());
			}
		}
		else {
			// assume that this is a custom adaptor
			param = parameter.getSubParameter("custom");
			
			Parameter child = param.getSubParameter("class");
			adaptorDesc.setAdaptorClass(child.valueAsString());
			
			child = param.getSubParameter("scope");
			// Scope falls back to APPLICATION. The value is upper-cased, so it matches the enum
			// name case-insensitively. An unknown name makes valueOf throw
			// IllegalArgumentException.
			String scope = child != null ? child.valueAsString() : ScopeDescriptor.APPLICATION.toString();
			adaptorDesc.setScope(ScopeDescriptor.valueOf(scope.toUpperCase()));
			
			child = param.getSubParameter("init-params");
			if (child != null) {
				Map<String, String> properties = parseProperties(child);
				adaptorDesc.setProperties(properties);
			}
		}
		
		descriptor.setAdaptor(adaptorDesc);
	}
	
	/**
	 * Parse the system management sub-parameters of the Resource Type extension.
	 * 
	 * @param parameter - the plugin extension parameter that contains the management metadata
	 * @param descriptor - the descriptor that will contain the parsed communication metadata
	 */
	private static void parseManagement(Parameter parameter, ResourceTypeDescriptor descriptor) {
		ManagementDescriptor management = new ManagementDescriptor();
		
		Parameter param = parameter.getSubParameter("connectionType");
		// connectionType is required. An unrecognised value does not fail here; it is stored as
		// null.
		management.setConnectionType(parseConnectionType(param.valueAsString()));

		param = parameter.getSubParameter("initialization");
		if (param != null) {
			// If initialization is present, its strategyClass is required.
			Parameter child = param.getSubParameter("strategyClass");
			management.setInitializationStrategyClass(child.valueAsString());
			
			child = param.getSubParameter("init-params");
			if (child != null) {
				Map<String, String> properties = parseProperties(child);
				management.setInitializationProperties(properties);
			}
		}
		
		param = parameter.getSubParameter("heartbeat");
		if (param != null) {
			// If heartbeat is present, both its connectionType and its strategyClass are required.
			Parameter child = param.getSubParameter("connectionType");
			management.setHeartbeatConnectionType(parseConnectionType(child.valueAsString()));
			
			child = param.getSubParameter("strategyClass");
			management.setHeartbeatStrategyClass(child.valueAsString());
			
			child = param.getSubParameter("init-params");
			if (child != null) {
				Map<String, String> hbProperties = parseProperties(child);
				management.setHeartbeatProperties(hbProperties);
			}
		}
		
		descriptor.setManagement(management);
	}
	
	/**
	 * Parse the string into a known connection type.  If the string does not match a known
	 * connection type (case-sensitive), null is returned.
	 * 
	 * @param connectionType - the string containing the connection type.  Valid values: URL, IP/Port, Email
	 * @return a known connection type, else null when the string is not recognized
	 */
	private static ResourceConnectionType parseConnectionType(String connectionType) {
		// The match is exact and case-sensitive, so "url" or "email" yields null.
		ResourceConnectionType result = null;
		if (connectionType != null) {
			if (connectionType.equals("URL")) {
				result = ResourceConnectionType.URL;
			}
			else if (connectionType.equals("IP/Port")) {
				result = ResourceConnectionType.IP_PORT;
			}
			else if (connectionType.equals("Email")) {
				result = ResourceConnectionType.EMAIL;
			}
		}
		
		return result;
	}
	
	/**
	 * Parse the plugin parameters that represent a set of key/value pairs.
	 * 
	 * @param parameter - the parameter that contains the key/value pairs
	 * @return a map of the key/value pairs
	 */
	private static Map<String, String> parseProperties(Parameter parameter) {
		Map<String, String> properties = new HashMap<String, String>();
		
		Collection<Parameter> propParams = parameter.getSubParameters("parameter");
		for (Parameter property : propParams) {
			Parameter key = property.getSubParameter("key");
			Parameter value = property.getSubParameter("value");
			
			// The key sub-parameter must exist, but a null key value skips the entry. The value
			// may be null, and a repeated key keeps the last one.
			if (key.valueAsString() != null) {
				properties.put(key.valueAsString(), value.valueAsString());
			}
		}
		
		return properties;
	}
	
}
