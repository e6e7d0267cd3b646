/*
 * Static helpers for template archive files. unzipArchive copies every zip entry into a template's
 * file definition. success and reject move a processed archive, together with its same-named .jpdl
 * and .gpd companions, into an imported or rejected folder beside the archive's parent folder,
 * adding a timestamp to each name.
 */
package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.DriverException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jbpm.util.IoUtil;

public class Files {
    private static final String REJECTED = "rejected";
    private static final String IMPORTED = "imported";

    /**
     * Private constructor; the class has only static methods.
     */
    private Files() {}

    private static final Logger LOGGER = Logger.getLogger(Files.class);

    public static boolean success(File file) {
        // For an archive at root/inbox/a.zip, the target folder is root/imported.
        return move(file.getParentFile().getParentFile() + File.separator + IMPORTED, file);
    }

    public static boolean reject(File file) {
        return move(file.getParentFile().getParentFile() + File.separator + REJECTED, file);
    }

    public static void unzipArchive(WorkflowTemplate template, File file) throws DriverException {
        try (final FileInputStream in = new FileInputStream(file)) {
            ZipInputStream zipInputStream = new ZipInputStream(in);
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                // ZipInputStream signals end of stream at the end of the current entry, so this
                // reads exactly one entry's bytes; directory entries are added with no data.
                byte[] data = IoUtil.readBytes(zipInputStream);
                template.getFileDefinition().addFile(entryName, data);
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException exception) {
            // Failures are thrown, so the caller rejects the archive rather than storing the
            // entries read before the failure.
            LOGGER.warn("Failed to read template entry: " + file.getAbsolutePath(), exception);
            throw new DriverException("Failed to read template entry: " + file.getAbsolutePath(), exception);
        }
    }

    /**
     * This method moves the archive and it's JPDL file into imported or rejected archive directories
     *  archive.zip moves to archive-zip-&lt;timestamp&gt;.zip
     *  jpdl moves to archive.jpdl-&lt;timestamp&gt;
     * @param dir wfsh archive/rejected or archive/imported
     * @param file the archive move
     * @return true if archive move success
     */
    private static boolean move(String dir, File file) {
        String time = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());

        String filename = file.getName();
        String basename = FilenameUtils.getBaseName(filename);
        String extension = FilenameUtils.getExtension(filename);

        // Every dot in the full name becomes a hyphen before the extension is added back, so
        // flow.v2.zip turns into flow-v2-zip-<time>.zip; a name with no extension gets no trailing
        // dot.
        String movedFileName = dir + File.separator + filename.replace(".", "-") + "-" + time;
        if (!extension.isEmpty()) {
            movedFileName += "." + extension;
        }

        // renameTo returns false instead of throwing, and it fails when the target folder does not
        // exist; only this result is returned.
        boolean moved =  file.renameTo(new File(movedFileName));

        // Companions are found by base name in the archive's original folder, so flow.v2.zip looks
        // for flow.v2.jpdl there.
        renameSubFile(basename + ".jpdl", file, dir, time);
        renameSubFile(basename + ".gpd", file, dir, time);

        return moved;
    }

    private static void renameSubFile(String oldFileName, File targetFile, String dir, String timestamp) {
        File subFile = new File(targetFile.getParentFile(), oldFileName);
        // A companion that does not exist also counts as a failed rename; it is only logged and
        // never changes the caller's result.
        boolean renamed = subFile.exists() && subFile.renameTo(new File(dir, subFile.getName() + "-" + timestamp));
        if (!renamed) {
            LOGGER.warn("rename file fail: " + subFile.getName() + "-" + timestamp);
        }
    }
}
