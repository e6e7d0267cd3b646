/*
 * Sets up a plug-in manager whose registry stops on a bad manifest and publishes version 1.0.0 of
 * a plug-in. It then writes a 2.0.0 manifest with the same id to another folder and feeds the
 * change handler an update event for that folder. The installed version must still be registered
 * afterwards.
 */
package com.sysavio.workflow.pluginmanager.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.pluginmanager.event.PluginChangeEvent;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEventType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.standard.StandardPluginLocation;
import org.java.plugin.util.ExtendedProperties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A newer version of an installed plug-in that the registry refuses leaves the installed version
 * registered.
 */
public class PluginChangeHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates nested folders from a slash-separated path and writes a manifest with the given
     * version and body in the last one. For example, update/transcoder gives update, then
     * transcoder inside it.
     */
    private File plugin(String path, String version, String body) throws Exception {
        File plugin = folder.newFolder(path.split("/"));
        Files.write(new File(plugin, "plugin.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plugin PUBLIC \"-//JPF//Java Plug-in Manifest 1.0\" \"http://jpf.sourceforge.net/plugin_1_0.dtd\">\n"
            + "<plugin id=\"com.example.transcoder\" version=\"" + version + "\">" + body + "</plugin>\n")
            .getBytes(StandardCharsets.UTF_8));
        return plugin;
    }

    @Test
    public void refusedUpdateKeepsTheInstalledVersion() throws Exception {
        // Starts from the system properties, so only stopOnError differs from a default setup.
        ExtendedProperties config = new ExtendedProperties(System.getProperties());
        config.setProperty("org.java.plugin.registry.xml.PluginRegistryImpl.stopOnError", "true");
        PluginManager manager = ObjectFactory.newInstance(config).createManager();
        manager.publishPlugins(new PluginLocation[] { StandardPluginLocation.create(plugin("installed", "1.0.0", "")) });
        // the extended plug-in is not imported, which the registry refuses
        plugin("update/transcoder", "2.0.0",
            "<extension plugin-id=\"com.sysavio.workflow\" point-id=\"resourcetype\" id=\"t\"/>");

        // The event names the update folder, not the transcoder folder inside it.
        new PluginChangeHandler().processEvents(manager, Collections.singletonList(
            new PluginChangeEvent(this, new File(folder.getRoot(), "update").getPath(), PluginChangeEventType.UPDATE)));

        assertTrue(manager.getRegistry().isPluginDescriptorAvailable("com.example.transcoder"));
        // Compared as text, so the whole version must match, not only its major part.
        assertEquals("1.0.0", manager.getRegistry().getPluginDescriptor("com.example.transcoder").getVersion().toString());
    }
}
