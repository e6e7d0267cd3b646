package com.sysavio.workflow.pluginmanager.entities;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Class represents information regarding a resource type from a plugin's
 * extension.xml file.
 */
public class ResourceTypeDescriptor implements WatchPointDescriptor, Comparable<ResourceTypeDescriptor>  {

	/**
	 * Serialized descriptors stay readable only while this value and the field layout stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 3165041717297643121L;
	
	// Fields from extenstion element, annotation
    /* Unique system identifier for this Resource Type */
    private String systemId;
    /* Name of the Resource Type */
    private String name;
    /* Creation date of the Resource Type */
    private Date createDate;
    /* Summary message regarding Resource Type */
    private String summaryMessage;
    /* Resource description, this should not be used for runtime logic */
    private String description;
    
    // The last two fields are stored by the plugin-manager they are not part of
    // the extension definition, but instead signify where in the plugin hierarchy
    // this resourceType was defined.

    /* Id of the plugin where this resource type definition was found */
    private String pluginId;
    /* Id of the extension defining this resource type */
    private String extensionId;
    
    // Fields from communication element
    
    // Default protocol
    private String defaultProtocol;
    // Message in bound to plugin from resource
    private Map<String, MessageDescriptor> messages = new Hashtable<String, MessageDescriptor>();

    // Fields from adaptor element
    private AdaptorDescriptor adaptor;
    
    // Fields from management element
    
    // Class loader associated with this resourceType 
    private ClassLoader classLoader;
    // Resource connection type
    private ManagementDescriptor management;    

	/**
	 * @return the adaptor
	 */
	public AdaptorDescriptor getAdaptor() {
		return adaptor;
	}

	/**
	 * @param adaptor the adaptor to set
	 */
	public void setAdaptor(AdaptorDescriptor adaptor) {
		this.adaptor = adaptor;
	}

	/**
	 * @return the classLoader
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * @param classLoader the classLoader to set
	 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * @return the defaultProtocol
	 */
	public String getDefaultProtocol() {
		return defaultProtocol;
	}

	/**
	 * @param defaultProtocol the defaultProtocol to set
	 */
	public void setDefaultProtocol(String defaultProtocol) {
		this.defaultProtocol = defaultProtocol;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the management
	 */
	public ManagementDescriptor getManagement() {
		return management;
	}

	/**
	 * @param management the management to set
	 */
	public void setManagement(ManagementDescriptor management) {
		this.management = management;
	}

	/**
	 * @return the messages
	 */
	public Map<String, MessageDescriptor> getMessages() {
		// Returns the live map, so changes made through it change this descriptor.
		return messages;
	}

	/**
	 * @param messages the messages to set
	 */
	public void setMessages(Map<String, MessageDescriptor> messages) {
		// Keeps the given map as is, without copying it, so the caller's later changes show up
		// here.
		this.messages = messages;
	}
	
	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the systemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * @param systemId the systemId to set
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}	

	/**
	 * Gets the extension id.
	 * 
	 * @return the extensionId
	 */
	public String getExtensionId() {
		return extensionId;
	}

	/**
	 * Sets the extension id.
	 * 
	 * @param extensionId the extensionId to set
	 */
	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	/**
	 * @return the pluginId
	 */
	public String getPluginId() {
		return pluginId;
	}

	/**
	 * @param pluginId the pluginId to set
	 */
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	
	/** @see com.sysavio.workflow.pluginmanager.entities.WatchPointDescriptor#setSummaryMessage(java.lang.String) */
	public void setSummaryMessage(String msg) {
		this.summaryMessage = msg;
	}	

	/** @see com.sysavio.workflow.pluginmanager.entities.WatchPointDescriptor#getSummaryMessage() */
	public String getSummaryMessage() {
		return summaryMessage;
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Deep copy: the message map, every message, management, adaptor and createDate are cloned
		// so the copy can be changed without touching this descriptor. Strings and the class
		// loader stay shared.
		ResourceTypeDescriptor clone = null;
		try {	
			MessageDescriptor desc;
			clone = (ResourceTypeDescriptor) super.clone();
			if (this.messages != null) {		
				// super.clone() copied only the map reference, so the copy needs a map of its own
				// before anything is put into it.
				clone.messages = new Hashtable<String,MessageDescriptor>();
				for (String uid : this.messages.keySet()) {
					// Keys are strings and are shared. Only the values are cloned.
					desc = (MessageDescriptor) this.messages.get(uid).clone();
					clone.messages.put(uid, desc);
				}		
			}
			if (this.management != null) {
				clone.management = (ManagementDescriptor) this.management.clone();
			}
			if (this.adaptor != null) {
				clone.adaptor = (AdaptorDescriptor) this.adaptor.clone();
			}		
			if (createDate != null) {
				// Date is mutable, so the copy gets its own instance.
				clone.createDate = (Date)createDate.clone();
			}
		} catch (CloneNotSupportedException ex) {
		}
		return clone;
	}



	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ResourceTypeDescriptor obj) {
		// Both descriptors need a createDate. This returns 1 only when this date is strictly later
		// than the other; equal or earlier dates give -1.
		if ( this.createDate.after(obj.getCreateDate()) ) {
			return 1;
		}
		return -1;
	}	
}
