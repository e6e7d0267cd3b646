/*
 * Checks that unzipping a cut-off template archive raises DriverException; Files here is this
 * package's class, not java.nio.file.Files.
 */
package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.DriverException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FilesTest {

    @Test(expected = DriverException.class)
    public void truncatedArchiveFailsTheUnzip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("processdefinition.xml"));
        zip.write(new byte[4096]);
        zip.close();
        File archive = File.createTempFile("template", ".zip");
        archive.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(archive)) {
            // The local header takes 30 bytes plus the 21-byte entry name, so keeping 60 bytes
            // leaves only 9 bytes of compressed data and drops the rest of the data and the
            // central directory.
            out.write(Arrays.copyOf(bytes.toByteArray(), 60));
        }

        Files.unzipArchive(new WorkflowTemplate("template"), archive);
    }
}
