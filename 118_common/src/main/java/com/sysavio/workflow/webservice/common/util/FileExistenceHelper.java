/*
 * Checks that a set of local or blob paths exist. Local misses are retried on a configured
 * schedule; if paths are still missing, a FileManagementException lists them. The public overloads
 * read the wait time and attempt count from RetryConfiguration on each call, then hand off to the
 * private loop. That loop drops each path once it is found, so found paths are not checked again.
 * Blob paths go through the shared storage client, and a missing blob path fails at once without
 * retry. A separate method checks an SFTP path a single time.
 */
package com.sysavio.workflow.webservice.common.util;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.cloudstorage.client.ICloudStorageClient;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.webservice.common.RetryConfiguration;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.ftp.SFTPUrl;
import com.sysavio.workflow.webservice.filesubsystem.SFTPClientService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This singleton class provide retry capability for checking a file path's existence.
 *
 */
public final class FileExistenceHelper {

    private static final FileExistenceHelper INSTANCE = new FileExistenceHelper();
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(FileExistenceHelper.class));

    private static final String ERROR_MSG = "The following file paths can not be found: %s.";

    /**
     * Built once in the constructor and shared by every check through the singleton.
     */
    private final ICloudStorageClient cloudStorageClient;

    private FileExistenceHelper() {
        this.cloudStorageClient = new CompositeCloudStorageClientBuilder().buildClient();
    }

    /**
     * In seconds, since waitForRetry sleeps in seconds. It is read on each public call, so
     * configuration changes apply to the next check.
     */
    protected int getWaitTime() {
        return RetryConfiguration.getInstance().getWaitTimeBeforeRetry();
    }

    protected int getMaxNumberOfAttempts() {
        return RetryConfiguration.getInstance().getNumberOfRetryAttempts();
    }


    /**
     * For example, {"/a", "/b"} gives "The following file paths can not be found: /a, /b." The
     * order follows HashSet iteration, so it is not fixed.
     */
    private String buildErrorMsg(Set<String> nonexistentFilePathSet) {
        StringBuilder nonexistentFilePaths = new StringBuilder();
        String separator = "";
        for (String filePath : nonexistentFilePathSet) {
            nonexistentFilePaths.append(separator).append(filePath);
            separator = ", ";
        }
        return String.format(ERROR_MSG, nonexistentFilePaths);
    }


    /**
     * Throw file management exception with an error message.
     * @param nonexistentFilePathSet the file paths that could not be found.
     * @throws FileManagementException always.
     */
    private void throwFileManagementException(Set<String> nonexistentFilePathSet) throws FileManagementException {
        String errorMessage = buildErrorMsg(nonexistentFilePathSet);
        LOGGER.warn(errorMessage);
        throw new FileManagementException(errorMessage);
    }


    /**
     * Suspends the current thread for a timespan of the number of seconds.
     *
     * @param waitTimeInSeconds the number of seconds to wait.
     */
    private void waitForRetry(int waitTimeInSeconds) {
        try {
            // An interrupt ends this wait early and is restored; the retry loop continues.
            TimeUnit.SECONDS.sleep(waitTimeInSeconds);
        } catch (InterruptedException e) {
            LOGGER.error("Exception occurs in Thread#sleep.", e);
            // With the flag restored, any later sleep in the same loop throws at once, so the
            // remaining attempts run without waiting.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Checks file path existence by retry.
     *
     * @param filePaths the file path set to be checked.
     * @throws FileManagementException if find nonexistent files.
     */
    private void checkFileExistenceWithRetry(Set<String> filePaths, int waitTime, int maxNumberOfAttempts) throws FileManagementException {
        // Starts at -1 so the first pass counts as attempt 0. With max 2, checks run at attempts
        // 0, 1 and 2 and wait after the first two: max+1 checks and max waits in all. With max 0
        // there is one check and no wait.
        int currentNumberOfAttempts = -1;
        // This is a copy, so the caller's set is untouched. removeIf drops paths that now exist,
        // leaving only the missing ones.
        Set<String> nonexistentFilePathSet = new HashSet<>(filePaths);
        do {
            // find nonexistent files here.
            nonexistentFilePathSet.removeIf(filePath -> {
                    if (BlobContentUtility.isBlob(filePath)) {
                        return checkBlobPathExist(filePath);
                    }
                    else {
                        File file = new File(filePath);
                        return file.exists();
                    }
                }
            );

            if (nonexistentFilePathSet.isEmpty()) {
                // all files exist.
                break;
            }

            // Blob misses are not retried. The exception lists only the blob paths, even if local
            // paths are also missing.
            Set<String> nonexistentBlobPaths = nonexistentFilePathSet.stream().filter(BlobContentUtility::isBlob).collect(Collectors.toSet());

            if (!nonexistentBlobPaths.isEmpty()){
                throwFileManagementException(nonexistentBlobPaths);
            }

            currentNumberOfAttempts++;

            // The first pass, attempt 0, is not logged.
            if (currentNumberOfAttempts > 0) {
                LOGGER.info(new StringBuilder("Current attempts are ").append(currentNumberOfAttempts).append(". ").append(buildErrorMsg(nonexistentFilePathSet)).toString());
            }

            if (currentNumberOfAttempts < maxNumberOfAttempts) {
                waitForRetry(waitTime);
            }

        } while (!nonexistentFilePathSet.isEmpty() && currentNumberOfAttempts < maxNumberOfAttempts);

        // Reached only when the attempts run out with local paths still missing.
        if (!nonexistentFilePathSet.isEmpty()) {
            throwFileManagementException(nonexistentFilePathSet);
        }
    }

    private boolean checkBlobPathExist(String filePath) {
        if (filePath.endsWith("/")){
            // folder paths are treated as existing without a cloud check
           return true;
        }
        filePath= CommonProcessUtil.encodeBlobUrl(filePath);
        // A path counts as present if the object exists or if listing it as a prefix returns
        // anything, so a folder with children passes.
        return  cloudStorageClient.exists(filePath) || !cloudStorageClient.list(filePath).isEmpty();
    }


    /**
     * Checks once whether an SFTP URL names an existing file or directory; a failed connection
     * is logged and counts as nonexistent.
     */
    public boolean checkSftpPathExist(String sftpPath) {
        // Each call builds a new client from the host, path and credentials parsed from the URL.
        SFTPUrl sftpUrl = new SFTPUrl(sftpPath);
        SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
        try {
            return sftpService.checkFileExists(sftpUrl.getFilePath());
        } catch (IOException e) {
            LOGGER.error("Failed to check the existence of " + sftpPath, e);
            return false;
        }
    }


    /**
     * An empty set returns at once, without a check failing or any wait.
     */
    public void checkFileExistenceWithRetry(Set<String> filePaths) throws FileManagementException {
        int waitTime = getWaitTime();
        int maxNumberOfAttempts = getMaxNumberOfAttempts();
        checkFileExistenceWithRetry(filePaths, waitTime, maxNumberOfAttempts);
    }


    public void checkFileExistenceWithRetry(String filePath) throws FileManagementException {
        checkFileExistenceWithRetry(new HashSet(Arrays.asList(filePath)));
    }


    public void checkFileExistenceWithRetry(String filePath, int waitTime, int maxNumberOfAttempts) throws FileManagementException {
        checkFileExistenceWithRetry(new HashSet(Arrays.asList(filePath)),waitTime, maxNumberOfAttempts);
    }



    public static FileExistenceHelper getInstance() {
        return INSTANCE;
    }

}
