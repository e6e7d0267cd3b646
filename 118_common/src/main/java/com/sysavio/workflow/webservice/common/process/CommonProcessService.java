/*
 * Runs an external command built from a list of tokens whose "$N" placeholders are filled from a
 * separate argument list, and moves files between blob storage and the local disk around the run.
 * executeCommand first drops blank tokens, then processPaths fills each placeholder: blob inputs
 * become encoded URLs carrying a generated SAS token, and blob outputs are sent to a fresh local
 * temp file held in an OutputPathWrapper. The command runs through ProcessExecutor. On success,
 * processOutput uploads the temp folders and deletes them; on failure, deleteTempFolders only
 * deletes them. One shared instance holds the storage client and executor, and the setters replace
 * these for every caller.
 */
package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClient;
import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.webservice.common.exception.OperationRunTimeException;
import com.sysavio.workflow.webservice.common.util.CommonProcessUtil;
import com.sysavio.workflow.webservice.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonProcessService {
    private static final Logger logger=new TitleWoContextLogger(Logger.getLogger(CommonProcessService.class));
    /**
     * Built when the class loads, so the storage client is created before the first getInstance
     * call.
     */
    private static final CommonProcessService instance=new CommonProcessService();

    private CompositeCloudStorageClient cloudStorageClient;
    /**
     * Default executor; setProcessExecutor replaces it on the shared instance.
     */
    private ProcessExecutor processExecutor=new ProcessExecutor();

    private CommonProcessService(){
        this.cloudStorageClient=new CompositeCloudStorageClientBuilder().buildClient();
    }

    public static CommonProcessService getInstance(){
        return instance;
    }

    public void setProcessExecutor(ProcessExecutor processExecutor) {
        this.processExecutor = processExecutor;
    }


    public void setCloudStorageClient(CompositeCloudStorageClient cloudStorageClient) {
        this.cloudStorageClient = cloudStorageClient;
    }


    /**
     * Returns the process's standard output as UTF-8 text. The caller's commands list is changed
     * in place: blank tokens are removed and placeholders are replaced. The timeout is in seconds,
     * as ProcessExecutor reads it.
     */
    public String executeCommand(List<String> commands, List<String> arguments,long timeout, boolean redirectErrorStream) {
        preProcessCommands(commands);
        // Captured before placeholders are resolved so access tokens on input paths stay out of the log
        String commandLine = String.join(" ", commands);
        List<OutputPathWrapper> outputPathWrapperList = processPaths(commands, arguments);
        logger.info(String.format("The command is: %s, with timeout %d", commandLine, timeout));
        logger.info(String.format("The arguments are: %s", String.join(" ", arguments)));
        String result;
        try {
            result=execute(commands, timeout, redirectErrorStream);
        } catch (RuntimeException e) {
            deleteTempFolders(outputPathWrapperList);
            throw e;
        }
        logger.info(String.format("Command execute result: %s", result));
        // Reached only after a zero exit code, because execute throws otherwise.
        processOutput(outputPathWrapperList);
        return result;
    }


    private void deleteTempFolders(List<OutputPathWrapper> outputPathWrapperList) {
        for (OutputPathWrapper outputPathWrapper : outputPathWrapperList) {
            // Only blob outputs own a temp folder; other wrappers have a null folder and are
            // skipped.
            if (BlobContentUtility.isBlob(outputPathWrapper.getOriginalPath())) {
                String folderStr = outputPathWrapper.getTempLocalFolder();
                try {
                    FileUtils.deleteDirectory(new File(folderStr));
                } catch (IOException e) {
                    // A failed delete is only logged, so the original exception still reaches the
                    // caller.
                    logger.error(String.format("Delete folder (%s) failed", folderStr), e);
                }
            }
        }
    }


    private void preProcessCommands(List<String> commands) {
        // The null check comes before trim. For example, ["ffmpeg", " ", null, "-i"] becomes
        // ["ffmpeg", "-i"]. The list must be modifiable.
        commands.removeIf(e -> e == null || StringUtils.isEmpty(e.trim()));
    }


    /**
     * Returns one wrapper per "-o" placeholder, in the order the placeholders are found.
     */
    private List<OutputPathWrapper> processPaths(List<String> commands, List<String> arguments) {
        List<OutputPathWrapper> outputWrappers = new ArrayList<>();

        ListIterator<String> iterator = commands.listIterator();
        while (iterator.hasNext()) {
            String command = iterator.next();
            Matcher matcher = CommonProcessUtil.PLACEHOLDER_PATTERN.matcher(command);

            while (matcher.find()) {
                // Placeholders are 1-based: "$2" reads arguments.get(1). "$0", or an index past
                // the end of the list, throws IndexOutOfBoundsException.
                int argIndex = Integer.valueOf(matcher.group("argIndex")) - 1;
                String argValue = arguments.get(argIndex);

                // A plain "$N" inserts the argument verbatim; only an "-i" or "-o" suffix triggers
                // storage handling.
                if (StringUtils.isNotEmpty(matcher.group("isIO"))) {

                    String fileType = matcher.group("fileType");

                    if ("i".equals(fileType)) {
                        argValue = processInput(argValue);
                    } else if ("o".equals(fileType)) {
                        // For a non-blob output, the wrapper's temp file is the original path, so
                        // the command writes there directly.
                        OutputPathWrapper wrapper = new OutputPathWrapper(argValue);
                        argValue = wrapper.getTempLocalFile();
                        outputWrappers.add(wrapper);
                    }
                }

                // The whole match, suffix included, is replaced. For example, "$1-o" with the
                // non-blob argument "/out/a.mp4" becomes "/out/a.mp4".
                command = new StringBuilder(command).replace(matcher.start(), matcher.end(), argValue).toString();
                // A new matcher is needed because the string changed. The search restarts from the
                // start, so placeholder text inside a substituted value is replaced too.
                matcher = CommonProcessUtil.PLACEHOLDER_PATTERN.matcher(command);
            }

            // Written back through the iterator, so the caller's list ends up holding the resolved
            // tokens.
            iterator.set(command);
        }

        return outputWrappers;
    }

    private String processInput(String path) {
        if (BlobContentUtility.isBlob(path)) {
            // The path is encoded first, so the token is requested for the encoded form.
            path = CommonProcessUtil.encodeBlobUrl(path);
            path  = Util.appendUrlParamString(path, cloudStorageClient.generateSASToken(path));
        }

        return path;
    }

    private void processOutput(List<OutputPathWrapper> outputPathWrapperList) {
        for (OutputPathWrapper outputPathWrapper : outputPathWrapperList) {
            String output = outputPathWrapper.getOriginalPath();

            if (BlobContentUtility.isBlob(output)) {
                String folderStr = outputPathWrapper.getTempLocalFolder();
                File tempLocalFolder = new File(folderStr);

                try {
                    // Every file in the folder is uploaded, not only the named output. Each goes
                    // to the original path's directory under its local file name.
                    for (File file : tempLocalFolder.listFiles()) {
                        String cloudFile = outputPathWrapper.getOriginalPathDir() + file.getName();
                        cloudFile = CommonProcessUtil.encodeBlobUrl(cloudFile);
                        String localFile = file.getAbsolutePath();

                        logger.debug(String.format("Upload local file(%s) to cloud(%s)", localFile, cloudFile));
                        cloudStorageClient.upload(cloudFile, localFile);
                    }
                } finally {
                    try {
                        FileUtils.deleteDirectory(tempLocalFolder);
                    } catch (IOException e) {
                        logger.error(String.format("Delete folder (%s) failed after upload file (%s)",folderStr,output),e);
                    }
                }
            }

        }
    }


    private String execute(List<String> command,long timeout, boolean redirectErrorStream) {
        try {
            // The returned process has already exited and holds buffered streams, so exitValue can
            // be read directly.
            Process process = processExecutor.execute(command, timeout, redirectErrorStream);

            int exitValue = process.exitValue();
            if (exitValue != 0) {
                // The message is built from both streams of the failed process.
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
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }


    /**
     * Joins standard output, a newline, then standard error. With redirectErrorStream set,
     * standard error is merged into output, so the second part is empty.
     */
    private String readError(Process process) throws IOException {
        StringBuilder output = new StringBuilder(readResult(process.getInputStream()));
        output.append("\n").append(readResult(process.getErrorStream()));

        // For example, 1500 characters become "..." plus substring(497), the last 1003 characters.
        if (output.length() > 1000) {
            return "..." + output.substring(output.length() - 1000 - 3);
        }
        return output.toString();
    }

}
