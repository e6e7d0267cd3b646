/*
 * Keeps the list of CMS servers, read from and written to config.xml in the .prepack folder of the
 * home directory through JAXB. createInstance loads the file on its first call and caches the
 * result in a static field. Later calls return the same object, so changes made through it are
 * shared until serializeSrvConfiguration writes them back. Servers are looked up, replaced and
 * removed by exact name match.
 */
package com.sysavio.workflow.core;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * This class stands for a configuration file which keeps servers' names,
 * versions and ipAddresses
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "configuration")
public class ServerConfiguration {

	private static final Logger logger = Logger.getLogger(ServerConfiguration.class);
	private static final String SRV_CONFIG_FILE = System
			.getProperty("user.home") + File.separator + ".prepack/config.xml";

	/**
	 * Cached result of the first createInstance call; null until then.
	 */
	private static ServerConfiguration serverConfiguration = null;

	@XmlElement(name = "servers")
	private ServerList serverList;

	public ServerList getServerList() {
		return serverList;
	}

	public void setServerList(ServerList serverList) {
		this.serverList = serverList;
	}

	public void addServer(CMSServer server) {
		if ( server != null ){
			if (this.getServerList() == null) {
				this.setServerList(new ServerList());
			}
			this.getServerList().getServers().add(server);
		}
	}

	/**
	 * remove server via name
	 * 
	 * @param name
	 * @return
	 */
	public boolean removeServer(String name) {
		if(this.serverList != null && this.serverList.getServers() != null){
			List<CMSServer> servers = this.getServerList().getServers();
			for (CMSServer server : servers) {
				if (server.getName().equals(name)) {
					// Returning right after the removal stops the loop over a list that has just
					// changed; only the first server with that name is removed.
					servers.remove(server);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * if not find old, then add newSrvInfo, otherwise, update the old
	 * 
	 * @param newSrvInfo
	 * @return
	 */
	public boolean updateServerInfo(CMSServer newSrv) {
		if(newSrv == null){
			return false;
		}
		if(this.serverList != null && this.serverList.getServers() != null){
			List<CMSServer> servers = this.getServerList().getServers();
			for (CMSServer server : servers) {
				// The old entry is removed and the new one appended, so an updated server moves to
				// the end of the list; any non-null input returns true.
				if (server.getName().equals(newSrv.getName())) {
					servers.remove(server);
					break;
				}
			}
		}
		this.addServer(newSrv);
		return true;
	}

	public CMSServer getServer(String name) {
		if (this.getServerList() != null && this.getServerList().getServers() != null
				&& !this.getServerList().getServers().isEmpty()) {
			List<CMSServer> servers = this.getServerList().getServers();
			for (CMSServer server : servers) {
				if (server.getName().equals(name)) {
					return server;
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * Return the ServerConfiguration instance.
	 * 
	 * @return Return always not null
	 */
	public static ServerConfiguration createInstance() {
		if (serverConfiguration != null) {
			return serverConfiguration;
		}
		try {
			JAXBContext confCtx = JAXBContext.newInstance(ServerConfiguration.class);
			Unmarshaller unmarshaller = confCtx.createUnmarshaller();
			// A missing file gives an empty configuration whose server list is null, not an error.
			if (new File(SRV_CONFIG_FILE).exists()) {
				logger.debug("loading config file " + SRV_CONFIG_FILE);
				serverConfiguration = (ServerConfiguration) unmarshaller
						.unmarshal(new File(SRV_CONFIG_FILE));
			} else {
				logger.warn(SRV_CONFIG_FILE + " is not found");
				serverConfiguration = new ServerConfiguration();
			}
			return serverConfiguration;
		} catch (JAXBException e1) {
			// JAXB errors are rethrown as unchecked exceptions.
			throw new RuntimeException(e1);
		}
	}

	public static void serializeSrvConfiguration(ServerConfiguration srvConf) {
		try {
			JAXBContext confCtx = JAXBContext.newInstance(ServerConfiguration.class);
			Marshaller marshaller = confCtx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(srvConf, new File(SRV_CONFIG_FILE));
		} catch (JAXBException e1) {
			throw new RuntimeException(e1);
		}
	}
	
	public static void main(String[] args){
		ServerConfiguration srvConf = createInstance();
		// Assumes at least one server is configured; setPlatform also updates that server's
		// version before the configuration is written back.
		srvConf.getServerList().getServers().get(0).setPlatform(CMSPlatform.CMS_4_0);
		serializeSrvConfiguration(srvConf);
	}
}
