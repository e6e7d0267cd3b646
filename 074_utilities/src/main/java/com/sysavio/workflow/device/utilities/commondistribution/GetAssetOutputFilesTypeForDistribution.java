/*
 * Resolves an asset's output-files type for a distribution step and returns it under outputType in
 * an ack response. send reads the request parameters, then tries three preference lookups in a
 * fixed order through the inherited getPreference, stopping at the first non-empty value. The
 * platform and encrypted keys are read from the distribution config file, while the fallback reads
 * a platform key from each transcode profile.
 */
package com.sysavio.workflow.device.utilities.commondistribution;

import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetAssetOutputFilesTypeForDistribution extends CommonDistributionPreferenceBase {

	protected static final String TRANSCODE_PROFILE = "transcodeProfile";
	protected static final String PLATFORM = "platform";	
	protected static final String OUTPUT_TYPE = "outputType";
	
	public GetAssetOutputFilesTypeForDistribution(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	/**
	 * Looks up the output files type, first for the platform, then for
	 * encrypted output, and finally for each of the given transcode profiles.
	 */
	@Override
	protected WorkflowMessage send() throws Exception {
		// A missing platform, distConfigFile or step stops processing here, before any lookup;
		// transcodeProfile is optional.
		Util.validateRequired(getRequest(), new String[] { PLATFORM, "distConfigFile", "step" });
		WorkflowMessage response = createAckResponse();
		String distConfigFile  = getParameter("distConfigFile") ;
		String dispStep = getParameter("step");
		String dispPlatform = getParameter(PLATFORM);
		String dispTranscodeProfile = getParameter(TRANSCODE_PROFILE);
		List<String> transcodeProfiles = new ArrayList<String>(); 
		if (null != dispTranscodeProfile && !dispTranscodeProfile.isEmpty()) {
			// A comma-separated value such as "hd, sd" gives two names, which the loop trims
			// before use.
			transcodeProfiles = Arrays.asList(dispTranscodeProfile.split(","));
		} 
		
		String outputType;
		//Check if platform has OUTPUT.FILES defined
		String platformOutputFilesPropName = dispStep + "." + dispPlatform + "." + "output.files" ;
		// For step "publish" and platform "web", the key is "publish.web.output.files".
		outputType = getPreference(distConfigFile, platformOutputFilesPropName) ;
		if(null != outputType && !outputType.isEmpty()){
			response.putValue(OUTPUT_TYPE, outputType);
			return response;
		}
		
		//Check if ENCRYPTED has OUTPUT.FILES defined
		String encryptedOutputFilesPropName = dispStep + ".encrypted." + "output.files" ;
		outputType = getPreference(distConfigFile, encryptedOutputFilesPropName) ;
		if(null != outputType && !outputType.isEmpty()){
			response.putValue(OUTPUT_TYPE, outputType);
			return response;
		}		
				
		//Check if TRANSCODE_PROFILE has OUTPUT.FILES defined
		String transocdeProfileOutputFilesPropName = "" ;
		outputType = "";
		if (!transcodeProfiles.isEmpty()) {
			for (String transcodePropfileName : transcodeProfiles) {
				transcodePropfileName = transcodePropfileName.trim();
				// Here the profile name, not distConfigFile, is the preference source, and the key
				// drops the step: for example, "web.output.files" is looked up in "hd".
				transocdeProfileOutputFilesPropName = dispPlatform + "." + "output.files" ;
				outputType = getPreference(transcodePropfileName, transocdeProfileOutputFilesPropName) ;
				if(null != outputType && !outputType.isEmpty()){
					break;
				} 
			}
		}
		// With no profiles this is ""; otherwise it is the first non-empty match, or the last
		// profile's lookup result.
		response.putValue(OUTPUT_TYPE, outputType);
		return response;
	}	
}
