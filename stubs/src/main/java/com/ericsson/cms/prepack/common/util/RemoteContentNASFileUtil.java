// Stand-in for com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil (Ericsson CMS prepack common library,
// not on any registry): writes text files on the content NAS (a mounted folder): the folders are made, the text
// (UTF-8) goes to a temporary file beside the target that is then renamed over it, so readers never see half a file.
package com.ericsson.cms.prepack.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class RemoteContentNASFileUtil {

    private RemoteContentNASFileUtil() {
    }

    public static void writeFile(String filePath, String content) throws IOException {
        Path target = Paths.get(filePath).toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path tmp = Files.createTempFile(target.getParent(), "." + target.getFileName(), ".part");
        try {
            Files.write(tmp, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
