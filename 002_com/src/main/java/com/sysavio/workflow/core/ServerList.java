/*
 * Maps a servers XML root, one server element per entry, onto a list of CMS servers and finds a
 * server by name.
 */
package com.sysavio.workflow.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement ( name="servers")
public class ServerList {
	
	@XmlElement(name="server")
	private List<CMSServer> servers = new ArrayList<CMSServer>();

	/**
	 * @return the servers
	 */
	public List<CMSServer> getServers() {
		return servers;
	}

	/**
	 * @param servers the servers to set
	 */
	public void setServers(List<CMSServer> servers) {
		this.servers = servers;
	}
	
	// Returns the first server whose name equals the given one ignoring case, or null when the
	// list is null, empty or has no match.
	public CMSServer getServer(String name){
		if(servers != null && !servers.isEmpty()){
			for(CMSServer server: this.servers){
				if(server.getName().equalsIgnoreCase(name)){
					return server;
				}
			}
		}else{
			return null;
		}
		
		return null;
	}
}
