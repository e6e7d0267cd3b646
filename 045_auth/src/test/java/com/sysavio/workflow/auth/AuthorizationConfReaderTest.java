/*
 * Writes a one-module XML file with no permission elements to a temporary file and checks that
 * reading it yields a module whose permissions collection is empty rather than null.
 */
package com.sysavio.workflow.auth;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AuthorizationConfReaderTest {

    @Test
    public void moduleWithoutPermissionsListsNone() throws Exception {
        File authFile = File.createTempFile("auth", ".xml");
        authFile.deleteOnExit();
        Files.write(authFile.toPath(), "<authorization><module name=\"Reports\"/></authorization>"
            .getBytes(StandardCharsets.UTF_8));

        // iterator().next() throws if read returns no modules, so this line also checks that the
        // module was found.
        Module module = AuthorizationConfReader.getInstance().read(authFile).iterator().next();

        assertTrue(module.getPermissions().isEmpty());
    }
}
