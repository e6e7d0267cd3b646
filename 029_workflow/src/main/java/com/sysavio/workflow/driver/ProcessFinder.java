/*
 * Records and reads which cluster member owns a workflow process, through a context variable that
 * holds the owner's address and port as text. updateOwner writes the local member's address into
 * the process, and getLocation parses it back. The other methods compare that address with cluster
 * membership, or use it as a routing key. Each call looks up the cluster service from the service
 * registry again, and no state is kept between calls.
 */
package com.sysavio.workflow.driver;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Watch;

import java.io.Serializable;
import java.net.InetSocketAddress;

import org.jbpm.context.exe.ContextInstance;

public class ProcessFinder {
	
	public static final String LOCATION_VARIABLE= "_host_address";
	
	
	/**
	 * Uses the recorded owner address as the key when one is set, so processes owned by the same
	 * member share a key. Otherwise it falls back to the process id.
	 */
	public static Serializable getKey(WorkflowProcess process) {
		Serializable key = getLocation(process);
		if(key==null) {
			key = process.getId();
		}
		return key;
	}
	
	public static boolean hasOwner(WorkflowProcess process) {
		InetSocketAddress addr = getLocation(process);
		
		// True only while the recorded address is still a cluster member. A missing address counts
		// as having no owner.
		return addr != null && getClusterService().isMember(addr);
	}
	
	public static boolean isOwner(WorkflowProcess process) {
		InetSocketAddress addr = getLocation(process);
		
		// Same test as hasOwner, but checks the address against the local member only.
		return addr != null && getClusterService().isLocalMember(addr);
	}
	
	public static String getOwnerInfo(WorkflowProcess process) {
		if(process == null){
			return "Process is null here";
		}
		InetSocketAddress addr = getLocation(process);
		if(addr == null){
			return "Valid Work Order host info is missing in context variable:"+LOCATION_VARIABLE+", it's "+Watch.toString(process.getContextInstance().getVariable(LOCATION_VARIABLE));
		}
		return "Work Order host is : ["+addr.getHostName()+"]:"+addr.getPort()+", cluster local memeber is : "+getClusterService().getLocalMember().getAddress().toString();
	}
	
	public static void updateOwner(WorkflowProcess process) {
		InetSocketAddress addr = getClusterService().getLocalMember().getSocketAddress();
		String location = addr.getAddress().getHostAddress() + ":" + addr.getPort();
		
		process.getContextInstance().setVariable(ProcessFinder.LOCATION_VARIABLE, location);
	}
	
	/**
	 * Only a String value is parsed, and any other or missing value yields null. The text must
	 * hold a colon followed by a number, or substring or parseInt throws. The last colon
	 * separates the port, so IPv6 host text may contain colons.
	 */
	private static InetSocketAddress getLocation(WorkflowProcess process ) {
		ContextInstance ci = process.getContextInstance();
		
		Object variable = ci.getVariable(LOCATION_VARIABLE);
		
		if(variable instanceof String) {
			String address = (String)variable;
			
			int sep = address.lastIndexOf(':');
			String host = address.substring(0, sep);
			int port = Integer.parseInt(address.substring(sep + 1));
			
			return new InetSocketAddress(host, port);
		}
		
		return null;
	}
	
	private static IClusterService getClusterService() {
		return ServiceRegistry.getDefault().lookup(IClusterService.class);
	}
}
