package com.sysavio.workflow.webservice.filesubsystem;

import com.sysavio.workflow.webservice.common.AbstractWebService;
import com.sysavio.workflow.webservice.common.ContentDeviceServiceEnum;

/**
 * FileSystem Webservice application. The webservice provides the mechanism to perform the various
 * file and SAN related tasks.
 */
public class FileSubsystemWebservice extends AbstractWebService {
    @Override
    protected ContentDeviceServiceEnum getServiceType() {
        // Identifies this web service as the file manager service type.
        return ContentDeviceServiceEnum.FILEMANAGER;
    }

    @Override
    protected void setConfigNameSpace() {
        // The namespace comes from the shared map under this fixed key.
        configNameSpace =
            configNameSpaceMap.get("FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY");
    }

    @Override
    protected void setConfigDir() {
        configDir = "com/sysavio/workflow/webservice/filesubsystem/messagehandler/";
    }
}
