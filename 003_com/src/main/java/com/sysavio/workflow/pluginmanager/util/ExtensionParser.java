/*
 * Builds a ResourceTypeDescriptor from a plugin Extension. parseResourceTypeExtension reads the
 * identity parameters, then passes the optional communication parameter to parseCommunication,
 * which fills in messages and the adaptor, and passes the management parameter to parseManagement.
 * parseProperties turns init-params blocks into string maps, and parseConnectionType maps
 * connection text to an enum. Each helper writes into the one descriptor passed down to it and
 * returns nothing, so the result exists only once parseResourceTypeExtension returns.
 */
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

/**
 * Utility class to parse the extensions for point descriptions. This reads the
 * runtime environment and generates data used to construct internal object
 * model of this information for manipulation within the application.
 * 
 */
public final class ExtensionParser {


	/**
	 * Instantiates a new extension parser. Hidden empty constructor since this class
     * uses static calls. 
	 */
	private ExtensionParser() {

	}
	
	/**
	 * This extracts a resourceType descriptor from the extension xml document.
	 * 
	 * @param extension the extension
	 * @param loader the resourceType plugin class loader
	 * 
	 * @return the resource type
	 */
	public static final ResourceTypeDescriptor parseResourceTypeExtension(final Extension extension, final ClassLoader loader) {
		ResourceTypeDescriptor descriptor = new ResourceTypeDescriptor();
		
		descriptor.setExtensionId(extension.getId());
		descriptor.setPluginId(extension.getDeclaringPluginDescriptor().getId());
		
		// systemId, name and createDate are dereferenced without a null check, so the extension
		// must declare all three. createDate is also what ResourceTypeDescriptor.compareTo orders
		// by.
		Extension.Parameter param = extension.getParameter("systemId");
		descriptor.setSystemId(param.valueAsString());		
		
		param = extension.getParameter("name");
		descriptor.setName(param.valueAsString());

		param = extension.getParameter("createDate");
		descriptor.setCreateDate(param.valueAsDate());
		
		param = extension.getParameter("description");
		if ( param != null ) {
			descriptor.setDescription(param.valueAsString());
		}
		
		param = extension.getParameter("communication");
		if ( param != null ) {
			parseCommunication(param, descriptor);
		}
		
		// Unlike description and communication, management is not checked here. parseManagement
		// calls getSubParameter on it at once, so it must be present.
		param = extension.getParameter("management");
		parseManagement(param, descriptor);
		
		descriptor.setClassLoader(loader);		

		return descriptor;
	}
	
	/**
	 * Parses resourceType communication information.
	 * 
	 * @param parameter the parameter
	 * @param descriptor the descriptor
	 */
	private static final void parseCommunication(final Extension.Parameter parameter, final ResourceTypeDescriptor descriptor) {
		// Both messages and adaptor must exist under communication, because each helper
		// dereferences its argument without a check.
		Extension.Parameter param = parameter.getSubParameter("messages");
		parseMessages(param, descriptor);

		param = parameter.getSubParameter("adaptor");
		parseAdaptor(param, descriptor);
	}
	
	/**
	 * Parses resourceType messages information.
	 * 
	 * @param parameter the parameter
	 * @param descriptor the descriptor
	 */
	private static final void parseMessages(final  Extension.Parameter parameter, final ResourceTypeDescriptor descriptor) {		
		// A new Hashtable replaces the descriptor's default map. Hashtable rejects null keys,
		// which is why the UID is defaulted before the put below.
		Map<String, MessageDescriptor> messageMap = new Hashtable<String, MessageDescriptor>();
		Extension.Parameter param = parameter.getSubParameter("defaultProtocol");
		String defaultProtocol = param.valueAsString();
		descriptor.setDefaultProtocol(defaultProtocol);
		// The counter is local to one call and advances only for messages without a UID. For
		// example, if the second and fifth messages lack one, they get UNKNOWN_UID_0 and
		// UNKNOWN_UID_1.
		int missingUIDCounter = 0;
		Collection<Extension.Parameter> messages = parameter.getSubParameters("message");
		for (Extension.Parameter message : messages) {
			MessageDescriptor messageDesc = new MessageDescriptor();
			
			param = message.getSubParameter("name");
			messageDesc.setName( param.valueAsString() );		
			
			param = message.getSubParameter("uid");
			messageDesc.setUID( param.valueAsString() );
			
			param = message.getSubParameter("protocol");			
			// A per-message protocol overrides the block's defaultProtocol. When it is absent, the
			// message inherits that default.
			String protocol =  param != null ? param.valueAsString() : defaultProtocol;
			messageDesc.setProtocol(protocol);

			param = message.getSubParameter("description");
			if (param != null) {				
				messageDesc.setDescription(param.valueAsString());
			}      			
			
			// This applies when the uid parameter exists but its value is null. An absent uid
			// parameter already fails at the dereference above.
			if (messageDesc.getUID() == null) {
				messageDesc.setUID("UNKNOWN_UID_" + Integer.toString(missingUIDCounter++));
			}
			
			// Messages are keyed by UID, so a later message with the same UID replaces an earlier
			// one.
			messageMap.put(messageDesc.getUID(), messageDesc);
		
		}	
		
		descriptor.setMessages(messageMap);		
	}

	/**
	 * Parses resourceType adaptor information.
	 * 
	 * @param parameter the parameter
	 * @param descriptor the descriptor
	 */
	private static final void parseAdaptor(final  Extension.Parameter parameter, final ResourceTypeDescriptor descriptor) {
		AdaptorDescriptor adaptorDesc = new AdaptorDescriptor();
		// The default adaptor takes precedence. The custom block is read only when no default
		// exists, and it must then be present along with its class child.
		Extension.Parameter param = parameter.getSubParameter("default");
		if ( param != null ) {
			
			Extension.Parameter child = param.getSubParameter("messageIdentifierClass");
			if ( child != null ) {
				adaptorDesc.setMessageIdentifierClass(child.valueAsString());			
			}
		} else {
			param = parameter.getSubParameter("custom");
			
			Extension.Parameter child = param.getSubParameter("class");
			adaptorDesc.setAdaptorClass(child.valueAsString());
			
			child = param.getSubParameter("scope");		
			// Scope falls back to APPLICATION. Enum.valueOf needs an exact, case-sensitive
			// constant name and throws IllegalArgumentException for any other text.
			String scope = child != null ? child.valueAsString() : ScopeDescriptor.APPLICATION.toString();
			adaptorDesc.setScope( ScopeDescriptor.valueOf(scope) );

			child = param.getSubParameter("init-params");		
			if ( child != null ) {
				Map<String,String> properties = parseProperties(child);
				adaptorDesc.setProperties(properties);
			}
		}
		
		descriptor.setAdaptor(adaptorDesc);
	}	
	
	
	/**
	 * Parses resourceType management information.
	 * 
	 * @param parameter the parameter
	 * @param descriptor the descriptor
	 */
	private static final void parseManagement(final  Extension.Parameter parameter, final ResourceTypeDescriptor descriptor) {
		ManagementDescriptor management = new ManagementDescriptor();
		
		Extension.Parameter param = parameter.getSubParameter("connectionType");
		// connectionType must be present. Text that parseConnectionType does not recognise is
		// stored as null rather than rejected.
		management.setConnectionType(parseConnectionType(param.valueAsString()));
		
		param = parameter.getSubParameter("initialization");
		if ( param != null ) {
			
			Extension.Parameter child = param.getSubParameter("strategyClass");
			management.setInitializationStrategyClass(child.valueAsString());			
	
			child = param.getSubParameter("init-params");		
			if ( child != null ) {
				Map<String,String> properties = parseProperties(child);
				management.setInitializationProperties(properties);
			}			
		}
		
		// A heartbeat block must have both connectionType and strategyClass children. Only its
		// init-params are optional.
		param = parameter.getSubParameter("heartbeat");
		if ( param != null ) {
			
			Extension.Parameter child = param.getSubParameter("connectionType");
			management.setHeartbeatConnectionType(parseConnectionType(child.valueAsString()));			
		
			child = param.getSubParameter("strategyClass");
			management.setHeartbeatStrategyClass(child.valueAsString());
	
			child = param.getSubParameter("init-params");		
			if ( child != null ) {
				Map<String,String> hbProperties = parseProperties(child);
				management.setHeartbeatProperties(hbProperties);
			}
		}
		
		descriptor.setManagement(management);
	}	
	

	/**
	 * Make enum out of resource connection string value.
	 * 
	 * @param connectionType the connection type to parse
	 * 
	 * @return the resource connection type
	 */
	private static ResourceConnectionType parseConnectionType(final String connectionType) 
	{
		ResourceConnectionType result = null;
		
		// Matching is exact and case-sensitive. For example, "url" or "IP-Port" falls through
		// every branch and returns null, just as a null argument does.
		if (connectionType != null) 
		{
			if (connectionType.equals("URL")) 
			{
				result = ResourceConnectionType.URL;
			} 
			else if (connectionType.equals("IP/Port")) 
			{
				result = ResourceConnectionType.IP_PORT;
			} 
			else if (connectionType.equals("Email")) 
			{
				result = ResourceConnectionType.EMAIL;
			} 
		}
		
		return result;
	}
	
	/**
	 * Parses properties from parameter.
	 * 
	 * @param parameter the parameters to parse
	 * 
	 * @return the map
	 */
	private static Map<String, String> parseProperties(final Extension.Parameter parameter) 
	{
		Map<String, String> properties = new HashMap<String, String>();
		// Each parameter entry needs both key and value sub-parameters. Entries whose key value is
		// null are skipped, and a repeated key keeps its last value. HashMap accepts a null value.
		Collection<Extension.Parameter> parameters = parameter.getSubParameters("parameter");
		for (Extension.Parameter property : parameters) 
		{
			Extension.Parameter key = property.getSubParameter("key");
			Extension.Parameter value = property.getSubParameter("value");
			if (key.valueAsString() != null) 
			{
				properties.put(key.valueAsString(), value.valueAsString());				
			}
		}
		return properties;
	}
	
}
