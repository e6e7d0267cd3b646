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

/**
 * Fills in the workflow variables for adult movie deliverables. House and broadcast directories
 * come from DirecTVConstants keys, and the TARGET_MP2, TARGET_MP4 and TARGET_VC1 flags choose
 * which deliverables get paths. More than one flag may be set.
 */
public class AdultMovieVariablesAction implements ActionHandler {
	
	Logger logger = org.apache.log4j.Logger.getLogger(AdultMovieVariablesAction.class);

	static final private String ADULT_MOVIE_QCREQUIRED = "adult.movie.QCRequired";
	static final private String ADULT_HOST =  "adult.host";
	static final private String ADULT_MOVIE_VC1_HOUSE = "adult.movie.vc1.house";
	static final private String ADULT_MOVIE_BROADCAST = "adult.movie.broadcast";
	static final private String ADULT_MOVIE_HOUSE = "adult.movie.house";
	static final private String VC1_OUTPUT_FORMAT_VALUE = "ms";
	static final private String VC1_PROFILE_VALUE ="wm9_profile_bb";
	static final private String TYPE_VALUE = "Movie";
	
	
	private static final long serialVersionUID = -2999994662545067502L;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		String qcRequired = DirecTVConstants.getString(ADULT_MOVIE_QCREQUIRED);
		context.setVariable(Variables.QCREQUIRED.toString(), qcRequired);
		
		context.setVariable(Variables.TYPE.toString(), TYPE_VALUE);

		String house = DirecTVConstants.getString(ADULT_MOVIE_HOUSE);
		String broadcast = DirecTVConstants.getString(ADULT_MOVIE_BROADCAST);

		String path = (String)context.getVariable(Path.INPUT.toString());
		// The extension has no dot, e.g. "dir/clip.mpg" gives "mpg". The MPEG2 and MPEG4 house
		// files keep the input's extension. An input with no extension gives "", so those names
		// end in a bare ".".
		String extension = FilenameUtils.getExtension(path);

		
		// The cast unboxes the variable, so a TARGET_* variable that is not set throws
		// NullPointerException here and at the later checks.
		if ((Boolean) context.getVariable(Variables.TARGET_MP2.toString())) {
			setupMPEG2(context, house, broadcast, extension);

		}

		if ((Boolean) context.getVariable(Variables.TARGET_MP4.toString())) {
			setupMPEG4(context, house, broadcast, extension);
		}

		// VC1 uses its own house directory key and no broadcast directory. The shared house and
		// broadcast values are not passed on.
		if ( (Boolean) context.getVariable(Variables.TARGET_VC1.toString())) {

			String vc1 = DirecTVConstants.getString(ADULT_MOVIE_VC1_HOUSE);
			setupVC1(context, vc1);
		}
		
		// Set the HM that has been built previously above based on the which deliverable
		// we are making. If more than one was selected we always use the MP4
		// house file name.
		if ((Boolean) context.getVariable(Variables.TARGET_MP4.toString())) {
			// The MP4 house name is read from MP4_HMUNC, the same variable setupMPEG4 uses to
			// build the MP4 file names.
			context.setVariable(Variables.HM.toString(), (String) context.getVariable(Variables.MP4_HMUNC.toString()));
		} else if ((Boolean) context.getVariable(Variables.TARGET_MP2.toString())) {
			context.setVariable(Variables.HM.toString(), (String) context.getVariable(Variables.MP2_HM.toString()));
		} else {
			// Reached only when neither MP4 nor MP2 is targeted. HM is then copied from VC1_HF,
			// whatever TARGET_VC1 holds.
			context.setVariable(Variables.HM.toString(), (String) context.getVariable(Variables.VC1_HF.toString()));
		}

	}


	/**
	 * Sets the VC1 house file paths (plain and UNC), the house directory,
	 * the file name, the output format and the encoding profile.
	 */
	private void setupVC1(ExecutionContext context, String house) {
		String hid = (String) context.getVariable(Variables.VC1_HF.toString());
		
		// The house id is joined to the WMV extension with a dot. The plain path, the UNC path and
		// VC1_FILE all use that same name.
		context.setVariable(Path.VC1_HF.toString(), getPath(house, hid+"."+Extension.WMV));
		context.setVariable(Path.VC1_HF_UNC.toString(), getUNCPath(house, hid+"."+Extension.WMV));


		/*
		 * Additional variables required for ALC_VC1
		 */
		context.setVariable(Path.VC1_HF_DIR.toString(),  getUNCPath(house));
		// This is the bare file name with no directory, kept next to VC1_HF_DIR.
		context.setVariable(Path.VC1_FILE.toString(), hid+"."+Extension.WMV);
		context.setVariable(Variables.VC1_OF.toString(), VC1_OUTPUT_FORMAT_VALUE);
		context.setVariable(Variables.PROFILE.toString(), VC1_PROFILE_VALUE);

	}

	
	/**
	 * Sets the MPEG2 house file paths (keeping the input extension) and the
	 * broadcast .ats and .mf paths.
	 * 
	 * @param context
	 * @param house
	 * @param broadcast
	 * @param extension
	 */
	private void setupMPEG2(ExecutionContext context, String house, String broadcast, String extension) {

		String hid = (String)context.getVariable(Variables.MP2_HM.toString());

		String bid = (String)context.getVariable(Variables.MP2_BM.toString());

		context.setVariable(Path.MP2_HF.toString(), getPath(house,  hid+"."+extension));
		context.setVariable(Path.MP2_HF_UNC.toString(), getUNCPath(house,  hid+"."+extension));

		// Broadcast files use the MP2_BM id, not the house id. The .ats and .mf files share that
		// base name in the broadcast directory.
		context.setVariable(Path.MP2_BF.toString(), getPath(broadcast, bid+"."+Extension.ATS));

		context.setVariable(Path.MP2_MF.toString(), getPath(broadcast, bid+"."+Extension.MF));

	}


	/**
	 * Sets the MPEG4 house file paths (keeping the input extension) and the
	 * broadcast .ats and .mf paths.
	 * 
	 * @param context
	 * @param house
	 * @param broadcast
	 * @param extension
	 */
	private void setupMPEG4(ExecutionContext context, String house, String broadcast, String extension) {

		// The house id comes from MP4_HMUNC. There is no separate MP4 house-name variable.
		String hid = (String)context.getVariable(Variables.MP4_HMUNC.toString());
		
		String bid = (String)context.getVariable(Variables.MP4_BM.toString());


		context.setVariable(Path.MP4_HF.toString(), getPath(house, hid+"."+extension));
		context.setVariable(Path.MP4_HF_UNC.toString(), getUNCPath(house, hid+"."+extension));
		

		// The broadcast .ats and .mf files share the MP4_BM base name.
		context.setVariable(Path.MP4_BF.toString(), getPath(broadcast, bid+"."+Extension.ATS));
		context.setVariable(Path.MP4_MF.toString(), getPath(broadcast, bid+"."+Extension.MF));

		
	}





	/**
	 * Get full path for UNC
	 * @param path
	 * @return
	 */
	private String getUNCPath(String path) {
		// The host is read from the constants on every call. The result combines that host with
		// the given directory.
		String host = DirecTVConstants.getString(ADULT_HOST);

		String unc = PathMangler.concatUNC(host, path);
		return unc;

	}
	/**
	 * Get full path for UNC
	 * @param path
	 * @param filename
	 * @return
	 */
	private String getUNCPath(String path, String filename) {
		String host = DirecTVConstants.getString(ADULT_HOST);

		String unc = PathMangler.concatUNC(host, path, filename);
		return unc;

	}

	/**
	 * 
	 * @param path
	 * @param filename
	 * @return
	 */
	private String getPath(String path, String filename) {

		return PathMangler.concat(path, filename);
	}


}
