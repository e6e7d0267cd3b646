/*
 * A JPF plugin that is also its own application: starting and stopping do nothing, and
 * initialization returns the plugin itself.
 */
package com.sysavio.workflow.pluginmanager;

import org.java.plugin.boot.Application;
import org.java.plugin.boot.ApplicationPlugin;
import org.java.plugin.util.ExtendedProperties;

@Deprecated
public final class WatchPointPlugin extends ApplicationPlugin implements Application {

    @Override
    protected void doStart() throws Exception {
    // do nothing
    }

    @Override
    protected void doStop() throws Exception {
    // do nothing
    }

    @Override
    protected Application initApplication(ExtendedProperties config, String[] args) throws Exception {
        return this; // no need to start application and create anything here
    }

    public void startApplication() throws Exception {
        // The result is discarded, and the overridden initApplication only returns this.
        initApplication(new ExtendedProperties(), new String[0]);

    }

}
