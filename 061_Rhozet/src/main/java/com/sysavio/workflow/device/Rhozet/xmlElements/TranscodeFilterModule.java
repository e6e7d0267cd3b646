/*
 * Holds the module and preset GUIDs for one transcode filter. Both start null and are set
 * independently. The constants give the element name Module_0 and the two field names, which must
 * stay equal to the fields.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Class to represent the TranscodeFilter> Module structure
 *
 */
public class TranscodeFilterModule {
    
    public static final String ALIAS = "Module_0";
    public static final String PRESETGUID = "PresetGUID";
    public static final String MODULEGUID = "ModuleGUID";
    
    private String ModuleGUID;
    private String PresetGUID;

    public String getModuleGUID() {
        return ModuleGUID;
    }

    public void setModuleGUID(String moduleGUID) {
        ModuleGUID = moduleGUID;
    }

    public String getPresetGUID() {
        return PresetGUID;
    }

    public void setPresetGUID(String presetGUID) {
        PresetGUID = presetGUID;
    }
    
    
}
