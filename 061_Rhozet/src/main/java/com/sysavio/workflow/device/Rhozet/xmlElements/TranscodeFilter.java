package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * This class is used to parse the structure of an Transcode filter structure 
 *
 */
public class TranscodeFilter {
    
    /**
     * Created eagerly so that setModuleDate works on a fresh filter. After setModule_0(null),
     * setModuleDate throws NullPointerException.
     */
    private TranscodeFilterModule Module_0 = new TranscodeFilterModule();

    public TranscodeFilterModule getModule_0() {
        return Module_0;
    }

    public void setModule_0(TranscodeFilterModule module_0) {
        Module_0 = module_0;
    }
    
    /**
     * Takes the preset GUID first and the module GUID second, the reverse of the field order in
     * TranscodeFilterModule.
     */
    public void setModuleDate( String presetGUID, String moduleGUID ){
        
        Module_0.setModuleGUID(moduleGUID);
        Module_0.setPresetGUID(presetGUID);
        
    }
    
    
    
}
