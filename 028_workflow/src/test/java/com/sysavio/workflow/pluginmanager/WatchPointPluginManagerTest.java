/*
 * Builds a real plug-in folder on disk and publishes it, together with the workflow plug-in, into
 * a Java Plug-in Framework manager. It then starts the manager under test and checks what it
 * parsed. The manifest holds one resource type and two resource groups, and the second group is
 * built to fail, so the test sees a valid group and a failed one side by side. The watch point
 * manager is started before its descriptor lists are read, and it is stopped after each test.
 */
package com.sysavio.workflow.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.standard.StandardPluginLocation;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A resource type plug-in and its resource groups, put in the plug-in folder beside the workflow
 * plug-in, are parsed into descriptors; a group that fails validation is reported as failed.
 */
public class WatchPointPluginManagerTest {

    /**
     * Declares one resourcetype extension and two resourcegroup extensions. The broken group has a
     * three character system id, T1X, and gives neither access level nor isInternallyAcquired, so
     * it fails the group checks. Transcoders gives all four required values.
     */
    private static final String TYPE_PLUGIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE plugin PUBLIC \"-//JPF//Java Plug-in Manifest 1.0\" \"http://jpf.sourceforge.net/plugin_1_0.dtd\">\n"
        + "<plugin id=\"com.example.transcoder\" version=\"2.1.0\">\n"
        + " <requires><import plugin-id=\"com.sysavio.workflow\"/></requires>\n"
        + " <extension plugin-id=\"com.sysavio.workflow\" point-id=\"resourcetype\" id=\"transcoder\">\n"
        + "  <parameter id=\"systemId\" value=\"T1\"/>\n"
        + "  <parameter id=\"name\" value=\"Transcoder\"/>\n"
        + "  <parameter id=\"createDate\" value=\"2020-01-01\"/>\n"
        + "  <parameter id=\"communication\">\n"
        + "   <parameter id=\"messages\">\n"
        + "    <parameter id=\"defaultProtocol\" value=\"HTTP\"/>\n"
        + "    <parameter id=\"message\"><parameter id=\"name\" value=\"Transcode\"/><parameter id=\"uid\" value=\"300100\"/></parameter>\n"
        + "   </parameter>\n"
        + "   <parameter id=\"adaptor\"><parameter id=\"default\"/></parameter>\n"
        + "  </parameter>\n"
        + "  <parameter id=\"management\"><parameter id=\"connectionType\" value=\"URL\"/></parameter>\n"
        + " </extension>\n"
        + " <extension plugin-id=\"com.sysavio.workflow\" point-id=\"resourcegroup\" id=\"transcoders\">\n"
        + "  <parameter id=\"systemId\" value=\"T1\"/>\n"
        + "  <parameter id=\"name\" value=\"Transcoders\"/>\n"
        + "  <parameter id=\"isInternallyAcquired\" value=\"false\"/>\n"
        + "  <parameter id=\"accessLevel\" value=\"Public\"/>\n"
        + " </extension>\n"
        + " <extension plugin-id=\"com.sysavio.workflow\" point-id=\"resourcegroup\" id=\"broken\">\n"
        + "  <parameter id=\"systemId\" value=\"T1X\"/>\n"
        + "  <parameter id=\"name\" value=\"Broken\"/>\n"
        + " </extension>\n"
        + "</plugin>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WatchPointPluginManager manager;

    @After
    public void stop() {
        // If the test fails before the manager is created, manager is still null when this runs.
        manager.stop();
    }

    @Test
    public void pluginInFolderIsLoaded() throws Exception {
        File typePlugin = folder.newFolder("com.example.transcoder");
        Files.write(new File(typePlugin, "plugin.xml").toPath(), TYPE_PLUGIN.getBytes(StandardCharsets.UTF_8));
        // The type plug-in imports the workflow plug-in and extends its points, so both are
        // published together for the registry to resolve it. Without the system property, this
        // path is relative to the working directory.
        File workflowPlugin = new File(System.getProperty("com.sysavio.cms.product.dir", "src/main/product"),
            "workflow/plugins/com.sysavio.workflow");

        PluginManager pluginManager = ObjectFactory.newInstance().createManager();
        pluginManager.publishPlugins(new PluginLocation[] {
            StandardPluginLocation.create(workflowPlugin), StandardPluginLocation.create(typePlugin) });

        manager = new WatchPointPluginManager(pluginManager, Integer.MAX_VALUE);
        manager.start();

        List<ResourceTypeDescriptor> types = manager.getResourceTypeDescriptors();
        assertEquals(1, types.size());
        assertEquals("T1", types.get(0).getSystemId());
        // Messages are keyed by their UID text, so the Transcode message is found under 300100.
        assertEquals("Transcode", types.get(0).getMessages().get("300100").getName());
        // The empty default parameter under adaptor is enough to mark the adaptor as the default.
        assertTrue(types.get(0).getAdaptor().isDefault());

        List<ResourceGroupDescriptor> groups = manager.getResourceGroupDescriptors();
        assertEquals(1, groups.size());
        assertEquals("Transcoders", groups.get(0).getName());
        // The flag comes back as a Boolean parsed from the text false.
        assertEquals(Boolean.FALSE, groups.get(0).getIsInternallyAcquired());

        List<FailureDescriptor> failed = manager.getFailedResourceGroupDescriptors();
        assertEquals(1, failed.size());
        // The failure keeps the group's name, which tells the two groups apart.
        assertEquals("Broken", failed.get(0).getName());
    }
}
