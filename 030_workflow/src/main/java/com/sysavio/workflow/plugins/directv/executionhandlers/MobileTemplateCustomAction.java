/*
 * Builds the house and broadcast file paths for the mobile and VC1 encodes from material ids and
 * configured folders. It stores a plain and a UNC form of each path. For the mobile target, each
 * material id gets three file names, formed by appending configured suffixes. VC1 gets a single
 * house name. A target that is off keeps its names as empty strings, which getPath and getUNCPath
 * turn into empty paths instead of bare folder paths. Finally it sets the type to Mobile and picks
 * which material id becomes houseMaterialId.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.PathMangler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class MobileTemplateCustomAction implements ActionHandler
{

    private static final long serialVersionUID = -991100424115576139L;

    private static final String TARGET_MOBILE           = "targetMOBILE"; 
    private static final String TARGET_VC1              = "targetVC1";
    
    private static final String HOUSE_MATERIAL_ID_MOBILE           = "houseMaterialIdMOBILE";
    private static final String HOUSE_MATERIAL_ID_VC1           = "houseMaterialIdVC1";
    private static final String BROADCAST_MATERIAL_ID_MOBILE        = "broadcastMaterialIdMOBILE";
    
    /**
     * These are configuration keys, not literal suffixes: getConstantValue looks them up, and a
     * missing key contributes "".
     */
    private static final String FILE_NAME_3GPP                      = "MobileEH.3gpp";
    private static final String FILE_NAME_MPEG4                     = "MobileEH.mpeg4";
    private static final String FILE_NAME_WMV                       = "MobileEH.wmv";      
    private static final String FILE_NAME_VC1                       = "MobileEH.vc1";
    
    private static final String HOUSE_PATH_3GPP                       = "qcifHouseFormatFileName";
    private static final String HOUSE_PATH_MPEG4                      = "mpeg4HouseFormatFileName";
    private static final String HOUSE_PATH_WMV                        = "wmvHouseFormatFileName";
    private static final String HOUSE_PATH_3GPP_UNC                   = "qcifHouseFormatFileNameUNC";
    private static final String HOUSE_PATH_MPEG4_UNC                  = "mpeg4HouseFormatFileNameUNC";
    private static final String HOUSE_PATH_WMV_UNC                    = "wmvHouseFormatFileNameUNC";
                                                          
    private static final String HOUSE_PATH_VC1                        = "vc1HouseFormatFileName";
    private static final String HOUSE_PATH_VC1_UNC                    = "vc1HouseFormatFileNameUNC";
    
    private static final String BROADCAST_PATH_3GPP                   = "qcifBroadcastFormatFileName";
    private static final String BROADCAST_PATH_MPEG4                  = "mpeg4BroadcastFormatFileName";
    private static final String BROADCAST_PATH_WMV                    = "wmvBroadcastFormatFileName";
    private static final String BROADCAST_PATH_3GPP_UNC               = "qcifBroadcastFormatFileNameUNC";
    private static final String BROADCAST_PATH_MPEG4_UNC              = "mpeg4BroadcastFormatFileNameUNC";
    private static final String BROADCAST_PATH_WMV_UNC                = "wmvBroadcastFormatFileNameUNC";
    
    private static final String HOUSE_FORMAT_FOLDER           = "mobile.house";
    private static final String MOBILE_DMZ_FOLDER                   = "mobile.dmz";
   
    private static final String HOUSE_MATERIAL_ID                   = "houseMaterialId";
    
    @Override
    public void execute(ExecutionContext ec) throws Exception
    {
        String houseMaterialIdMOBILE = (String)ec.getVariable( HOUSE_MATERIAL_ID_MOBILE );
        String houseMaterialIdVC1 = (String)ec.getVariable( HOUSE_MATERIAL_ID_VC1 );
        
        String broadcastMaterialIdMOBILE = (String)ec.getVariable( BROADCAST_MATERIAL_ID_MOBILE );
    
        // The empty string marks "not targeted". getPath and getUNCPath test for it, and
        // concatenation never makes these values null.
        String housePathFileName3GPP = "";          
        String housePathFileNameWMV = "";            
        String housePathFileNameMPEG4 = "";
        
        String broadcastPathFileName3GPP = "";          
        String broadcastPathFileNameMPEG4= "";          
        String broadcastPathFileNameWMV = "";          
               
        Boolean targetMobile = (Boolean)ec.getVariable( TARGET_MOBILE );
        // Unboxing: a missing targetMOBILE variable throws NullPointerException. The same holds
        // for targetVC1 below.
        if( targetMobile )
        {
            // An id of "H100" with a configured suffix of ".3gp" gives "H100.3gp"; a missing id
            // gives "null.3gp".
            housePathFileName3GPP = houseMaterialIdMOBILE + getConstantValue( FILE_NAME_3GPP );        
            housePathFileNameMPEG4 = houseMaterialIdMOBILE + getConstantValue( FILE_NAME_MPEG4 );        
            housePathFileNameWMV = houseMaterialIdMOBILE + getConstantValue( FILE_NAME_WMV );        
            
            broadcastPathFileName3GPP = broadcastMaterialIdMOBILE + getConstantValue( FILE_NAME_3GPP );        
            broadcastPathFileNameMPEG4 = broadcastMaterialIdMOBILE + getConstantValue( FILE_NAME_MPEG4 );        
            broadcastPathFileNameWMV = broadcastMaterialIdMOBILE + getConstantValue( FILE_NAME_WMV );        
        }        
        
        String housePathFileNameVC1 = "";
        
        Boolean targetVC1 = (Boolean)ec.getVariable( TARGET_VC1 );
        if( targetVC1 )
        {
            housePathFileNameVC1 = houseMaterialIdVC1 + getConstantValue( FILE_NAME_VC1 );  
        }
        
        // Both the mobile and VC1 house files go in this folder; a missing key yields "" as the
        // folder.
        String houseFormatFolder = getConstantValue( HOUSE_FORMAT_FOLDER );
        
        ec.setVariable( HOUSE_PATH_3GPP, getPath( houseFormatFolder, housePathFileName3GPP ) );
        ec.setVariable( HOUSE_PATH_MPEG4, getPath( houseFormatFolder, housePathFileNameMPEG4 ) );
        ec.setVariable( HOUSE_PATH_WMV, getPath( houseFormatFolder, housePathFileNameWMV ) );
        
        ec.setVariable( HOUSE_PATH_3GPP_UNC, getUNCPath( houseFormatFolder, housePathFileName3GPP ) );
        ec.setVariable( HOUSE_PATH_MPEG4_UNC, getUNCPath( houseFormatFolder, housePathFileNameMPEG4 ) );
        ec.setVariable( HOUSE_PATH_WMV_UNC, getUNCPath( houseFormatFolder, housePathFileNameWMV ) );
        
        ec.setVariable( HOUSE_PATH_VC1, getPath( houseFormatFolder, housePathFileNameVC1 ) );
        ec.setVariable( HOUSE_PATH_VC1_UNC, getUNCPath( houseFormatFolder, housePathFileNameVC1 ) );
        
        // Broadcast files go in the separate mobile.dmz folder. No broadcast path is built for
        // VC1.
        String dmzPathFolder = getConstantValue( MOBILE_DMZ_FOLDER );
        
        ec.setVariable( BROADCAST_PATH_3GPP, getPath( dmzPathFolder, broadcastPathFileName3GPP ) );
        ec.setVariable( BROADCAST_PATH_MPEG4, getPath( dmzPathFolder, broadcastPathFileNameMPEG4 ) );
        ec.setVariable( BROADCAST_PATH_WMV, getPath( dmzPathFolder, broadcastPathFileNameWMV ) );
        
        ec.setVariable( BROADCAST_PATH_3GPP_UNC, getUNCPath( dmzPathFolder, broadcastPathFileName3GPP ) );
        ec.setVariable( BROADCAST_PATH_MPEG4_UNC, getUNCPath( dmzPathFolder, broadcastPathFileNameMPEG4 ) );
        ec.setVariable( BROADCAST_PATH_WMV_UNC, getUNCPath( dmzPathFolder, broadcastPathFileNameWMV ) );
        
        ec.setVariable( "type", "Mobile" );

        // Reads targetMOBILE again. When neither target is on, the VC1 id is still stored.
        if((Boolean)ec.getVariable( TARGET_MOBILE ))
            ec.setVariable( HOUSE_MATERIAL_ID, houseMaterialIdMOBILE );
        else
            ec.setVariable( HOUSE_MATERIAL_ID, houseMaterialIdVC1);
    }

    /**
     * Returns "" instead of null for a missing key, so the concatenations above never contain
     * "null" from configuration.
     */
    private String getConstantValue( String key )
    {
        String value = DirecTVConstants.getString( key );
        if( value == null )
        {
            value = "";
        }        
        return value;
    }
    
    /**
     * An empty file name means the target is off, so the result is "" rather than the bare folder.
     */
    private String getPath( String path, String filename )
    {
        if( !filename.equals( "" ) )
        {
            return PathMangler.concat(path, filename); 
        }
        else
        {
            return "";        
        }
    }
    
    private String getUNCPath( String path, String filename )
    {
        if( !filename.equals( "" ) )
        {                        
            // The host is not defaulted to "" the way getConstantValue does, so a missing host
            // reaches concatUNC as null.
            String host = DirecTVConstants.getString("host");
            return PathMangler.concatUNC(host, path, filename); 
        }
        else
        {
            return "";        
        }
    }

}
