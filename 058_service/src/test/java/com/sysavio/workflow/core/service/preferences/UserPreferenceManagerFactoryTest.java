/*
 * Checks the preference manager that UserPreferenceManagerFactory builds. The
 * com.sysavio.cms.product.dir system property points it at a temporary folder, where the test
 * expects one XML file per user under workflow/preferences. Missing keys must read as null,
 * deleting a user's last key must remove the file, and a user name that climbs out of the folder
 * must be refused.
 */
package com.sysavio.workflow.core.service.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class UserPreferenceManagerFactoryTest {

    @Test
    public void storesThePreferencesOfEachUserInTheProductFolder() throws Exception {
        File productDir = Files.createTempDirectory("product").toFile();
        // Saved so the finally block can put the property back for other tests.
        String previous = System.getProperty("com.sysavio.cms.product.dir");
        System.setProperty("com.sysavio.cms.product.dir", productDir.getPath());
        try {
            IUserPreferenceManager manager = UserPreferenceManagerFactory.newInstance().newUserPreferenceManager();
            manager.start();
            manager.setUserPreference("alice", "page.size", "50");
            manager.setUserPreferences("bob", Collections.singletonMap("theme", "dark"));

            File aliceFile = new File(productDir, "workflow/preferences/alice.xml");
            assertTrue(aliceFile.isFile());
            assertEquals("50", manager.getUserPreference("alice", "page.size"));
            assertNull(manager.getUserPreference("bob", "page.size"));
            assertEquals(Collections.singletonMap("theme", "dark"), manager.getUserPreferences("bob"));
            manager.deleteUserPreferences("bob");
            assertNull(manager.getUserPreference("bob", "theme"));

            manager.deleteUserPreference("alice", "page.size");
            // alice had only one key, so deleting it must leave no file at all.
            assertFalse(aliceFile.exists());
            try {
                manager.getUserPreference("../alice", "page.size");
                throw new AssertionError("a user name outside the preferences folder was accepted");
            } catch (IllegalArgumentException expected) {
                // the user name must stay inside the folder
            }
        } finally {
            // System.setProperty throws NullPointerException on a null value, so a property that
            // was unset before is cleared instead.
            if (previous == null) {
                System.clearProperty("com.sysavio.cms.product.dir");
            } else {
                System.setProperty("com.sysavio.cms.product.dir", previous);
            }
        }
    }
}
