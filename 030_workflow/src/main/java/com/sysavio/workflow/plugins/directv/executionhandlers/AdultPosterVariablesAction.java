/*
 * Fills a poster job's jBPM context. It marks the type as Poster and copies HM into BM, so the
 * house and broadcast files share one name. It then builds the house and broadcast .bmp paths,
 * both as plain paths and in UNC form on the configured adult host. The context must already hold
 * HM.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.Path;
import com.sysavio.workflow.plugins.directv.PathMangler;
import com.sysavio.workflow.plugins.directv.Variables;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class AdultPosterVariablesAction implements ActionHandler {

	private static final long serialVersionUID = 4556158233043037057L;


	@Override
	public void execute(ExecutionContext context) throws Exception {
		context.setVariable(Variables.TYPE.toString(), "Poster");
		
		String house = DirecTVConstants.getString("adult.poster.house");
		String broadcast = DirecTVConstants.getString("adult.poster.broadcast");
		
		// For example, an HM of P123 gives P123.bmp under both the house and the broadcast
		// directory.
		String hid = (String)context.getVariable(Variables.HM.toString());
		context.setVariable(Variables.BM.toString(), context.getVariable(Variables.HM.toString()));
		
		// House and broadcast poster paths
		context.setVariable(Path.HF.toString(), getPath(house, hid+".bmp"));
		
		context.setVariable(Path.BF.toString(), getPath(broadcast, hid+".bmp"));
		
		// Same files in UNC format
		context.setVariable(Path.HF_UNC.toString(), getUNCPath(house, hid+".bmp"));
		
		context.setVariable(Path.BF_UNC.toString(), getUNCPath(broadcast, hid+".bmp"));
		
		// Duration is stored as the string 0, not as a number.
		context.setVariable(Variables.DURATION.toString(), "0");

		
	}

	/**
	 * Not UNC format
	 * @param path
	 * @param filename
	 * @return
	 */
	private String getPath(String path, String filename) {

		return PathMangler.concat(path, filename);
	}
	
	/**
	 * UNC format 
	 * 
	 * @param path
	 * @param filename
	 * @return
	 */
	private String getUNCPath(String path, String filename) {
		// The host is read on each call, so both UNC paths use whatever adult.host holds at that
		// moment.
		String host = DirecTVConstants.getString("adult.host");

		String unc = PathMangler.concatUNC(host, path, filename);
		return unc;

	}


}
