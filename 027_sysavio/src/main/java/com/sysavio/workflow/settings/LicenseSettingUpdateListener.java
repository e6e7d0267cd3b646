/*
 * Passes the ingest.thruput value from WF_LICENSE_SETTING to the process manager service as its
 * license creation limit.
 */
package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.Map;

import org.springframework.util.Assert;

/**
 * Update box level WF_LICENSE_SETTING
 */
public class LicenseSettingUpdateListener implements ISettingUpdateListenter{

    @Override
    public String getPath() {
        return WF_LICENSE_SETTING;
    }

    @Override
    public void changed(Map<String, String> setting) {
        Integer limit = getLicenseMaxCreateRate(setting);
        IProcessManagerService service = (IProcessManagerService) ServiceLookup.findService(IProcessManagerService.class, 5000L, 500L);
        // Spring's Assert throws IllegalArgumentException when the lookup yields null, so changed
        // fails and no limit is set.
        Assert.notNull(service, "Cannot find the IProcessManagerService Plugin");
        service.setLicenseCreatedLimit(limit);
    }

    private Integer getLicenseMaxCreateRate(Map<String, String> setting) {
        // Integer.MAX_VALUE is the default that Configuration.toInteger receives for this key.
        return Configuration.toInteger(setting.get("ingest.thruput"), Integer.MAX_VALUE);
    }
}
