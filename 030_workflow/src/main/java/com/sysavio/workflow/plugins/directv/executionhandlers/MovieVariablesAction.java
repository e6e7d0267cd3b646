/*
 * Sets the movie-specific process variables: the QC-required flag from configuration, type Movie,
 * and, for each enabled target (MPEG-2, MPEG-4, VC1), paths built from material ids and configured
 * folders. House file names reuse the input media's extension, MPEG broadcast files get the
 * Extension.ATS and Extension.MF suffixes, and VC1 files use Extension.WMV. Each flag is read
 * independently, so several targets can be set up in one call. It finishes by copying one material
 * id into HM, with MPEG-4 taking precedence over MPEG-2 and MPEG-2 over VC1.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.Extension;
import com.sysavio.workflow.plugins.directv.Path;
import com.sysavio.workflow.plugins.directv.PathMangler;
import com.sysavio.workflow.plugins.directv.Variables;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class MovieVariablesAction implements ActionHandler
{
	private static final String MOVIE_QCREQUIRED = "movie.QCRequired";
	private static final String HOST = "host";
	private static final String MOVIE_VC1_HOUSE = "movie.vc1.house";
	private static final String MOVIE_BROADCAST = "movie.broadcast";
	private static final String MOVIE_HOUSE = "movie.house";
	private static final String VC1_OUTPUT_FORMAT_VALUE = "ms";
	private static final String VC1_PROFILE_VALUE = "wm9_profile_bb";
	private static final String TYPE_VALUE = "Movie";
	
	Logger logger = Logger.getLogger(MovieVariablesAction.class);
    private static final long serialVersionUID = -2999994662545067502L;

    @Override
	public void execute(ExecutionContext context) throws Exception
	{
    	String qcRequired = DirecTVConstants.getString(MOVIE_QCREQUIRED);
    	context.setVariable(Variables.QCREQUIRED.toString(), qcRequired);
    	context.setVariable(Variables.TYPE.toString(), TYPE_VALUE);
    	    	
    	// house and broadcast folders
    	String house = DirecTVConstants.getString(MOVIE_HOUSE);
    	String broadcast = DirecTVConstants.getString(MOVIE_BROADCAST);
    	
    	String path = (String) context.getVariable(Path.INPUT.toString());
    	// Takes the text after the last dot without the dot: "clip.mxf" gives "mxf". With no dot
    	// it returns "", and the house names then end in a bare ".".
    	String extension = FilenameUtils.getExtension(path);
    	
    	// Unboxing: a missing target flag throws NullPointerException here and in the checks
    	// below.
    	if((Boolean) context.getVariable(Variables.TARGET_MP2.toString()))
    	{
    		setupMPEG2(context, house, broadcast, extension);
    	}
    	
    	if((Boolean) context.getVariable(Variables.TARGET_MP4.toString()))
    	{
    		setupMPEG4(context, house, broadcast, extension);
    	}
    	
    	
    	if((Boolean) context.getVariable(Variables.TARGET_VC1.toString()))
    	{
            String vc1 = DirecTVConstants.getString(MOVIE_VC1_HOUSE);
    		setupVC1(context, vc1);
    	}
    	
    	// Precedence: with both MPEG-4 and MPEG-2 on, HM takes the MP4_HMUNC value. The else
    	// branch runs whenever neither is on, even if VC1 is off too.
    	if((Boolean) context.getVariable(Variables.TARGET_MP4.toString()))
    	{
    		context.setVariable(Variables.HM.toString(), 
    				(String)context.getVariable(Variables.MP4_HMUNC.toString()));
    	}
    	else if((Boolean) context.getVariable(Variables.TARGET_MP2.toString()))
    	{
    		context.setVariable(Variables.HM.toString(), 
    				(String)context.getVariable(Variables.MP2_HM.toString()));
    	}
    	else // only vc1 is available
    	{
    		// Reads the Variables.VC1_HF id that setupVC1 also uses as input, not the Path.VC1_HF
    		// path.
    		context.setVariable(Variables.HM.toString(), (String)context.getVariable(Variables.VC1_HF.toString()));
    	}
	}

	private void setupMPEG2(ExecutionContext context, String house, String broadcast,
			String extension)
	{
		String hid = (String) context.getVariable(Variables.MP2_HM.toString());
    	String bid = (String) context.getVariable(Variables.MP2_BM.toString());
    	
    	// set paths
    	context.setVariable(Path.MP2_HF.toString(), getPath(house, hid+"."+extension));
    	// Same file name as the local house path, prefixed with the configured host through
    	// concatUNC.
    	context.setVariable(Path.MP2_HF_UNC.toString(), getUNCPath(house, hid+"."+extension));
    	// The broadcast and MF names use the broadcast id plus the string form of the Extension
    	// constants, in the broadcast folder.
    	context.setVariable(Path.MP2_BF.toString(), getPath(broadcast, bid+"."+Extension.ATS));
    	context.setVariable(Path.MP2_MF.toString(), getPath(broadcast, bid+"."+Extension.MF));
	}
	
	private void setupMPEG4(ExecutionContext context, String house, String broadcast,
			String extension)
	{
		// The MPEG-4 house id comes from MP4_HMUNC, the same variable execute later copies into
		// HM.
		String hid = (String) context.getVariable(Variables.MP4_HMUNC.toString());
    	String bid = (String) context.getVariable(Variables.MP4_BM.toString());
    	
    	// set paths
    	context.setVariable(Path.MP4_HF.toString(), getPath(house, hid+"."+extension));
    	context.setVariable(Path.MP4_HF_UNC.toString(), getUNCPath(house, hid+"."+extension));
    	context.setVariable(Path.MP4_BF.toString(), getPath(broadcast, bid+"."+Extension.ATS));
    	context.setVariable(Path.MP4_MF.toString(), getPath(broadcast, bid+"."+Extension.MF));
	}
	
	private void setupVC1(ExecutionContext context, String house)
	{
		String hid = (String) context.getVariable(Variables.VC1_HF.toString());
    	// no broadcast, bm for VC1
    	
    	// set VC1 paths
    	context.setVariable(Path.VC1_HF.toString(), getPath(house, hid+"."+Extension.WMV));
    	context.setVariable(Path.VC1_HF_UNC.toString(), getUNCPath(house, hid+"."+Extension.WMV));
    	// The one-argument overload gives the UNC folder alone, while VC1_FILE holds the bare file
    	// name. Together they give the directory and file split for the VC1 output.
    	context.setVariable(Path.VC1_HF_DIR.toString(), getUNCPath(house));
    	context.setVariable(Path.VC1_FILE.toString(), hid+"."+Extension.WMV);
    	context.setVariable(Variables.VC1_OF.toString(), VC1_OUTPUT_FORMAT_VALUE);
    	context.setVariable(Variables.PROFILE.toString(), VC1_PROFILE_VALUE);
	}
	
	/**
	 * Reads the host from configuration on each call and joins it with a folder only, with no file
	 * name.
	 */
	private String getUNCPath(String path)
	{
		String host = DirecTVConstants.getString(HOST);
		return PathMangler.concatUNC(host, path);
	}
	
	private String getUNCPath(String path, String filename)
	{
		String host = DirecTVConstants.getString(HOST);
		return PathMangler.concatUNC(host, path, filename);
	}

	private String getPath(String path, String filename)
	{
		return PathMangler.concat(path, filename);
	}

}
