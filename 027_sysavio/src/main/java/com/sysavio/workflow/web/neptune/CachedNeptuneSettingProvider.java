/*
 * Adapts the library's cached settings provider to the ISettingsProvider interface, adding no
 * members.
 */
package com.sysavio.workflow.web.neptune;

import com.sysavio.workflow.core.settings.ISettingsProvider;

public class CachedNeptuneSettingProvider extends com.ericsson.neptune.configuration.settings.client.CachedNeptuneSettingProvider implements ISettingsProvider {
}
