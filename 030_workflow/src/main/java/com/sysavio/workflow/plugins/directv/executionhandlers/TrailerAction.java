/*
 * Sets up a trailer job that can encode one input into several targets: MPEG2, MPEG4, Flash NB,
 * Flash BB and VC1. It reads the material ids and target flags from the process and looks up
 * output folders through modifyForAdultContent, so adult content reads "adult."-prefixed settings.
 * For each enabled target it stores a file name, folder or path variables, an encoder profile and
 * an output format. createUNCVariable reads a variable back to store its UNC twin, so it must run
 * after that variable is set. houseMaterialId is chosen last from the enabled targets.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.PathMangler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class TrailerAction implements ActionHandler
{
    private static final long serialVersionUID = -1751592306610935205L;
    
    private static final String HOST = "host";
    
    private String isAdultContent;
    
    public void execute(ExecutionContext context) throws Exception
    {        
        // The id of a disabled target may be absent; each id is read only in its own branch and in
        // the final houseMaterialId choice, except the MPEG4 id, which is also copied
        // unconditionally.
        String houseMaterialIdMPEG2 = (String) context.getVariable("houseMaterialIdMPEG2");
        String houseMaterialIdMPEG4 = (String) context.getVariable("houseMaterialIdMPEG4");
        String houseMaterialIdVC1 = (String) context.getVariable("houseMaterialIdVC1");
        String broadcastMaterialIdMPEG2 = (String) context.getVariable("broadcastMaterialIdMPEG2");
        String broadcastMaterialIdMPEG4 = (String) context.getVariable("broadcastMaterialIdMPEG4");
        String broadcastMaterialIdFlashNB = (String) context.getVariable("broadcastMaterialIdFlashNB");
        String broadcastMaterialIdFlashBB = (String) context.getVariable("broadcastMaterialIdFlashBB");
        
        String inputPath = (String) context.getVariable("InputPath");
        
        // Each flag must be present as a Boolean, because unboxing a missing one throws
        // NullPointerException before any variable is written.
        boolean targetMPEG2 = (Boolean) context.getVariable("targetMPEG2");
        boolean targetMPEG4 = (Boolean) context.getVariable("targetMPEG4");
        boolean targetFlashNB = (Boolean) context.getVariable("targetFlashNB");
        boolean targetFlashBB = (Boolean) context.getVariable("targetFlashBB");
        boolean targetVC1 = (Boolean) context.getVariable("targetVC1");
        
        // For adult content, "trailer.house" becomes "adult.trailer.house"; all folders are looked
        // up, even for targets that are off.
        String houseFormatFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.house"));
        String broadcastFormatFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.broadcast"));
        String flashNBHouseFormatFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.web.nb"));
        String flashNBDMZFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.dmz.nb"));
        String flashBBHouseFormatFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.web.bb"));
        String flashBBDMZFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.dmz.bb"));
        String vc1HouseFormatFolder = DirecTVConstants.getString(modifyForAdultContent("trailer.vc1.house"));
       
        context.setVariable("QCRequired", DirecTVConstants.getString(modifyForAdultContent("trailer.QCRequired")));
        context.setVariable("type", "Trailer");
        context.setVariable("houseFormatFolder", houseFormatFolder);
        // Must follow the setVariable above, since it reads houseFormatFolder back to build
        // houseFormatFolderUNC.
        createUNCVariable(HOST, context, "houseFormatFolder");
        context.setVariable("broadcastFormatFolder", broadcastFormatFolder);
        // Provisional value, replaced by the target-based choice at the end of execute.
        context.setVariable("houseMaterialId", houseMaterialIdMPEG4);
        
        // get the input file extension
        String extension = inputPath.substring(inputPath.lastIndexOf(".")+1, inputPath.length());
        
        // Flash NB and BB both write flashOutputFormat with the same value, "flash". The DMZ
        // folder is stored as it is, with no file name and no UNC form.
        if(targetFlashNB)
        {
            String flashNBFileName = broadcastMaterialIdFlashNB + "_nb.flv";
            context.setVariable("flashNBFileName", flashNBFileName);
            context.setVariable("flashNBHouseFormatFolder", flashNBHouseFormatFolder);
            context.setVariable("flashNBHouseFormatPath", PathMangler.concat(flashNBHouseFormatFolder, flashNBFileName));
            context.setVariable("flashNBDMZPath", flashNBDMZFolder);
            createUNCVariable(HOST, context, "flashNBHouseFormatFolder");
            context.setVariable("flashNBProfile", "flash_profile_nb");
            context.setVariable("flashOutputFormat", "flash");
        }
        
        if(targetFlashBB)
        {
            String flashBBFileName = broadcastMaterialIdFlashBB + "_bb.flv";
            context.setVariable("flashBBFileName", flashBBFileName);
            context.setVariable("flashBBHouseFormatFolder", flashBBHouseFormatFolder);
            context.setVariable("flashBBHouseFormatPath", PathMangler.concat(flashBBHouseFormatFolder, flashBBFileName));
            context.setVariable("flashBBDMZPath", flashBBDMZFolder);
            createUNCVariable(HOST, context, "flashBBHouseFormatFolder");
            context.setVariable("flashBBProfile", "flash_profile_bb");
            context.setVariable("flashOutputFormat", "flash");
        }
        
        // VC1 gets UNC twins for both its folder and its full ".wmv" path, whereas the MPEG
        // targets get one only for the path.
        if( targetVC1 )
        {
            String vc1FileName = houseMaterialIdVC1 + ".wmv";
            context.setVariable("vc1FileName", vc1FileName);
            context.setVariable("vc1HouseFormatFolder", vc1HouseFormatFolder);
            context.setVariable("vc1HouseFormatPath", PathMangler.concat(vc1HouseFormatFolder, vc1FileName));
            createUNCVariable(HOST, context, "vc1HouseFormatFolder");
            createUNCVariable(HOST, context, "vc1HouseFormatPath");
            context.setVariable("vc1Profile", "wm9_profile_bb");
            context.setVariable("vc1OutputFormat", "ms");
        }
        
        // Keeps the input's own extension: input "clip.mpg" and id "111" give "111.mpg". With no
        // dot in the path, lastIndexOf returns -1 and the whole path becomes the extension.
        if(targetMPEG2)
        {
            String mpeg2FileName = houseMaterialIdMPEG2 + "." + extension;
            context.setVariable("mpeg2FileName", mpeg2FileName);
            context.setVariable("mpeg2HouseFormatPath", PathMangler.concat(houseFormatFolder, mpeg2FileName));
            // The broadcast output and its metadata file share the broadcast id, so "222" gives
            // "222.ats" and "222.mf" in the broadcast folder.
            context.setVariable("mpeg2BroadcastFormatPath", PathMangler.concat(broadcastFormatFolder, broadcastMaterialIdMPEG2 + ".ats"));
            context.setVariable("mpeg2MetadataPath", PathMangler.concat(broadcastFormatFolder, broadcastMaterialIdMPEG2 + ".mf"));
            createUNCVariable(HOST, context, "mpeg2HouseFormatPath");
            context.setVariable("mpeg2Profile", "MPEG2TS_QVGA");
            context.setVariable("mpeg2OutputFormat", "mpeg");
        }
        
        if(targetMPEG4)
        {
            String mpeg4FileName = houseMaterialIdMPEG4 + "." + extension;
            context.setVariable("mpeg4FileName", mpeg4FileName);
            context.setVariable("mpeg4HouseFormatPath", PathMangler.concat(houseFormatFolder, mpeg4FileName));
            context.setVariable("mpeg4BroadcastFormatPath", PathMangler.concat(broadcastFormatFolder, broadcastMaterialIdMPEG4 + ".ats"));
            context.setVariable("mpeg4MetadataPath", PathMangler.concat(broadcastFormatFolder, broadcastMaterialIdMPEG4 + ".mf"));
            createUNCVariable(HOST, context, "mpeg4HouseFormatPath");
            context.setVariable("mpeg4Profile", "H264_CIF");
            context.setVariable("mpeg4OutputFormat", "h264");
        }

        // MPEG4 takes priority over MPEG2. If neither is on, the VC1 id is used even when
        // targetVC1 is false, and it is null if that variable is absent.
        if (targetMPEG4)
        {
            context.setVariable("houseMaterialId", houseMaterialIdMPEG4);
        }else if (targetMPEG2)
        {
            context.setVariable("houseMaterialId", houseMaterialIdMPEG2);
        }
        else
        {
            context.setVariable("houseMaterialId", houseMaterialIdVC1);
        }
    }
    
    /**
     * Appends "UNC" to the variable name, so "mpeg4HouseFormatPath" yields
     * "mpeg4HouseFormatPathUNC". The host key also goes through modifyForAdultContent, and a
     * missing variable is passed on as null.
     */
    private void createUNCVariable(String hostKey, ExecutionContext context, String varName)
    {
        String host = DirecTVConstants.getString(modifyForAdultContent(hostKey));
        Object varObjValue = context.getVariable(varName);
        String varStrValue = (varObjValue != null) ? (varObjValue).toString() : null;
        String uncPath = PathMangler.concatUNC(host, varStrValue);
        context.setVariable(varName + "UNC", uncPath);
    }
    
    /**
     * Adds "adult." only when isAdultContent equals "true", ignoring case; null or any other value
     * returns the key unchanged.
     */
    private String modifyForAdultContent(String propertyName)
    {
        boolean isAdultContentBool = (isAdultContent != null) && isAdultContent.equalsIgnoreCase("true");

        return (isAdultContentBool ? ("adult." + propertyName) : propertyName);
    }
}
