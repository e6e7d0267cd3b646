/*
 * Adapts the library's settings provider to the ISettingsProvider interface, adding no members.
 */
package com.sysavio.workflow.web.neptune;

import com.sysavio.workflow.core.settings.ISettingsProvider;

public class NeptuneSettingsProvider extends com.ericsson.neptune.configuration.settings.client.NeptuneSettingsProvider implements ISettingsProvider {
}
