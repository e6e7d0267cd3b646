/*
 * Runs an external command built from a template whose $n placeholders are filled from an argument
 * list, moving data to and from cloud blob storage around the run. Input placeholders pointing at
 * blobs become encoded URLs carrying a SAS token. Output placeholders become temporary local
 * files, and after a successful run their folders are uploaded to the blob's directory, while
 * local outputs are only checked to exist. One shared instance is used, and the setters can
 * replace its process executor and storage client.
 */
package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClient;
import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.webservice.common.exception.FileNotGenerateException;
import com.sysavio.workflow.webservice.common.exception.OperationRunTimeException;
import com.sysavio.workflow.webservice.common.util.CommonProcessUtil;
import com.sysavio.workflow.webservice.common.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonProcessService {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(CommonProcessService.class));
    private static final CommonProcessService instance = new CommonProcessService();
    private CompositeCloudStorageClient cloudStorageClient;
    private ProcessExecutor processExecutor;

    private CommonProcessService() {
        processExecutor = new ProcessExecutor();
        cloudStorageClient = new CompositeCloudStorageClientBuilder().buildClient();
    }

    public static CommonProcessService getInstance() {
        return instance;
    }

    public void setProcessExecutor(ProcessExecutor processExecutor) {
        this.processExecutor = processExecutor;
    }

    public void setCloudStorageClient(CompositeCloudStorageClient cloudStorageClient) {
        this.cloudStorageClient = cloudStorageClient;
    }

    public String executeCommand(List<String> commands, List<String> arguments, long timeout, boolean redirectErrorStream) {
        return executeCommand(commands, arguments, null, timeout, redirectErrorStream);
    }

    /**
     * Changes the given commands list in place, removing blank entries and substituting
     * placeholders, so the list must be modifiable. The callback gets the output wrappers before
     * any upload, and only when at least one output placeholder was present.
     */
    public String executeCommand(List<String> commands, List<String> arguments, Consumer<List<OutputPathWrapper>> afterProcess, long timeout, boolean redirectErrorStream) {
        preProcessCommands(commands);
        // Logged before substitution, so the placeholders still appear here.
        logger.info(String.format("The command is: %s, with timeout %d", String.join(" ", commands), timeout));
        List<OutputPathWrapper> outputPathWrapperList = processPaths(commands, arguments);

        logger.info(String.format("The arguments are: %s", String.join(" ", arguments)));
        String result;
        try {
            result = execute(commands, timeout, redirectErrorStream);
        } catch (RuntimeException e) {
            // On failure, the temporary folders made for blob outputs are deleted before
            // rethrowing; local outputs are left alone.
            for (OutputPathWrapper outputPathWrapper : outputPathWrapperList) {
                if (BlobContentUtility.isBlob(outputPathWrapper.getOriginalPath())) {
                    FileUtils.deleteQuietly(new File(outputPathWrapper.getTempLocalFolder()));
                }
            }
            throw e;
        }
        logger.info(String.format("Command execute result: %s", result));
        if (afterProcess != null && !outputPathWrapperList.isEmpty()) {
            afterProcess.accept(outputPathWrapperList);
        }
        // Runs after the callback, so the callback can still work on the temporary local files
        // before they are uploaded and deleted.
        processOutput(outputPathWrapperList);
        return result;
    }

    private void preProcessCommands(List<String> commands) {
        commands.removeIf(e -> e == null || StringUtils.isEmpty(e.trim()));
    }

    private List<OutputPathWrapper> processPaths(List<String> commands, List<String> arguments) {
        List<OutputPathWrapper> outputWrappers = new ArrayList<>();
        // A ListIterator is used so each entry can be replaced in place with its substituted text.
        ListIterator<String> iterator = commands.listIterator();
        while (iterator.hasNext()) {
            String command = iterator.next();
            Matcher matcher = CommonProcessUtil.PLACEHOLDER_PATTERN.matcher(command);
            while (matcher.find()) {
                // Placeholders count from 1, so "$2" takes arguments.get(1). An index past the
                // list size makes get throw IndexOutOfBoundsException.
                int argIndex = Integer.valueOf(matcher.group("argIndex"));
                argIndex--;
                String argValue = arguments.get(argIndex);
                // Only "$n-i" and "$n-o" get path handling; a plain "$n" is replaced by the raw
                // argument. For "$2-o" with arguments ["a.mp4", "b.mp4"], a wrapper is made for
                // "b.mp4" and the command gets its temporary local file instead.
                if (StringUtils.isNotEmpty(matcher.group("isIO"))) {
                    String fileType = matcher.group("fileType");
                    if ("i".equals(fileType)) {
                        argValue = processInput(argValue);
                    } else if ("o".equals(fileType)) {
                        OutputPathWrapper wrapper = new OutputPathWrapper(argValue);
                        argValue = wrapper.getTempLocalFile();
                        outputWrappers.add(wrapper);
                    }
                }
                command = new StringBuilder(command).replace(matcher.start(), matcher.end(), argValue).toString();
                // The matcher is rebuilt because the replacement changed the string and its
                // offsets. The next find starts again from the beginning of the updated text.
                matcher = CommonProcessUtil.PLACEHOLDER_PATTERN.matcher(command);
            }
            iterator.set(command);
        }
        return outputWrappers;
    }

    private String processInput(String path) {
        // Local paths pass through unchanged. Blob paths are URL-encoded and then get a SAS token
        // appended as URL parameters.
        if (BlobContentUtility.isBlob(path)) {
            path = cloudStorageClient.encodeUrl(path);
            path = Util.appendUrlParamString(path, cloudStorageClient.generateSASToken(path));
        }
        return path;
    }

    private void processOutput(List<OutputPathWrapper> outputPathWrapperList) {
        for (OutputPathWrapper outputPathWrapper : outputPathWrapperList) {
            String output = outputPathWrapper.getOriginalPath();
            if (BlobContentUtility.isBlob(output)) {
                String folderStr = outputPathWrapper.getTempLocalFolder();
                File tempLocalFolder = new File(folderStr);
                // An empty temporary folder means the command wrote nothing for this output.
                if (tempLocalFolder.listFiles().length == 0) {
                    throw  new FileNotGenerateException("Execute command failed, fail to generate output file");
                }
                try {
                    // Each file in the temporary folder is uploaded next to the original blob path
                    // under its local name, so commands that write several files have all of them
                    // uploaded.
                    for (File file : tempLocalFolder.listFiles()) {
                        String cloudFile = outputPathWrapper.getOriginalPathDir() + file.getName();
                        cloudFile = cloudStorageClient.encodeUrl(cloudFile);
                        String localFile = file.getAbsolutePath();
                        logger.debug(String.format("Upload local file(%s) to cloud(%s)", localFile, cloudFile));
                        cloudStorageClient.upload(cloudFile, localFile);
                    }
                } finally {
                    // The temporary folder is deleted whether or not the uploads succeeded. A
                    // failed delete is only logged, so it does not replace an upload exception.
                    try {
                        FileUtils.deleteDirectory(tempLocalFolder);
                    } catch (IOException e) {
                        logger.error(String.format("Delete folder (%s) failed after upload file (%s)", folderStr, output), e);
                    }
                }
            } else {
                String folderStr = FilenameUtils.getFullPath(output);
                String fileName = FilenameUtils.getName(output);
                // A path with no directory part is looked up in the current working directory.
                File localFolder = new File(folderStr.isEmpty() ? "." : folderStr);
                // Sequence names become wildcards, e.g. "frame_%d.png" or "frame_%03d.png" is
                // matched as "frame_*.png". At least one match must exist.
                FilenameFilter fileFilter = new WildcardFileFilter(fileName.replaceAll("%\\d*d", "*").replace("%%", "*"));
                if (localFolder.listFiles(fileFilter).length == 0) {
                    throw  new FileNotGenerateException("Execute command failed, fail to generate output file");
                }
            }
        }
    }

    private String execute(List<String> command, long timeout, boolean redirectErrorStream) {
        try {
            Process process = processExecutor.execute(command, timeout, redirectErrorStream);
            int exitValue = process.exitValue();
            // A non-zero exit code becomes an exception carrying the process's combined output.
            if (exitValue != 0) {
                throw new OperationRunTimeException(readError(process));
            }
            return readResult(process.getInputStream());
        } catch (ProcessExecutionException e) {
            throw new OperationRunTimeException("Problem launching process, error: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new OperationRunTimeException("Problem reading output, error: " + e.getMessage(), e);
        }
    }

    private String readResult(InputStream inputStream) throws IOException {
        // Reads the stream to its end and decodes it as UTF-8.
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }

    private String readError(Process process) throws IOException {
        // Standard output comes first, then a newline and standard error. When the text is longer
        // than 1000 characters, only its tail is kept, prefixed with "...".
        StringBuilder output = new StringBuilder(readResult(process.getInputStream()));
        output.append("\n").append(readResult(process.getErrorStream()));
        int maxLength = 1000;
        if (output.length() > maxLength) {
            return "..." + output.substring(output.length() - maxLength - 3);
        }
        return output.toString();
    }

}
