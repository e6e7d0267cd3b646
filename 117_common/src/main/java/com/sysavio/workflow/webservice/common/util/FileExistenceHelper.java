package com.sysavio.workflow.webservice.common.util;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.cloudstorage.client.ICloudStorageClient;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.webservice.common.RetryConfiguration;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Checks local and blob paths. Only local paths are waited for and rechecked.
 */
public final class FileExistenceHelper {
    private static final FileExistenceHelper INSTANCE = new FileExistenceHelper();
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(FileExistenceHelper.class));
    private static final String ERROR_MSG = "The following file paths can not be found: %s.";
    private final ICloudStorageClient cloudStorageClient;

    private FileExistenceHelper() {
        this.cloudStorageClient = new CompositeCloudStorageClientBuilder().buildClient();
    }

    /**
     * Gets wait time in second.
     *
     * @return wait time in second
     */
    protected int getWaitTime() {
        return RetryConfiguration.getInstance().getWaitTimeBeforeRetry();
    }

    /**
     * Gets max number of attempts.
     *
     * @return max number of attempts
     */
    protected int getMaxNumberOfAttempts() {
        return RetryConfiguration.getInstance().getNumberOfRetryAttempts();
    }

    /**
     * Paths are joined with ", " in HashSet order, not input order.
     */
    private String buildErrorMsg(final Set<String> nonexistentFilePathSet) {
        StringBuilder nonexistentFilePaths = new StringBuilder();
        String separator = "";

        for (final String filePath : nonexistentFilePathSet) {
            nonexistentFilePaths.append(separator).append(filePath);
            separator = ", ";
        }

        return String.format(ERROR_MSG, nonexistentFilePaths);
    }

    /**
     * @param nonexistentFilePathSet nonexistent file paths
     * @throws FileManagementException always, listing the nonexistent file paths
     */
    private void throwFileManagementException(final Set<String> nonexistentFilePathSet) throws FileManagementException {
        final String errorMessage = buildErrorMsg(nonexistentFilePathSet);
        LOGGER.warn(errorMessage);

        throw new FileManagementException(errorMessage);
    }

    /**
     * Waiting to retry.
     *
     * @param waitTime waiting time
     */
    private void waitForRetry(final int waitTime) {
        // An interrupt ends the wait early and the check loop carries on.
        try {
            TimeUnit.SECONDS.sleep(waitTime);
        } catch (InterruptedException e) {
            LOGGER.error("Exception occurs in Thread#sleep.", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Attempts start at -1, so the first pass is the initial check, not a retry. With
     * maxNumberOfAttempts 3 and waitTime 5 that is 4 checks and 3 waits, 15 seconds at most. A
     * value of 0 or less means one check and no wait. An empty set passes without any lookup.
     */
    private void checkFileExistenceWithRetry(final Set<String> filePaths, final int waitTime, final int maxNumberOfAttempts) throws FileManagementException {
        int currentNumberOfAttempts = -1;
        Set<String> nonexistentFilePathSet = new HashSet<>(filePaths);

        do {
            // Found paths are removed, so later passes recheck only the missing ones.
            nonexistentFilePathSet.removeIf(filePath -> {
                if (BlobContentUtility.isBlob(filePath)) {
                    return checkBlobPathExist(filePath);
                }
                final File file = new File(filePath);
                return file.exists();
            });

            if (nonexistentFilePathSet.isEmpty()) {
                break;
            }

            // Missing blob paths fail at once without waiting. The exception then lists only them,
            // even if local paths are missing too.
            Set<String> nonexistentBlobPaths = nonexistentFilePathSet.stream().filter(BlobContentUtility::isBlob).collect(Collectors.toSet());
            if(!nonexistentBlobPaths.isEmpty()) {
                throwFileManagementException(nonexistentBlobPaths);
            }

            currentNumberOfAttempts++;

            // Logging starts at the first retry, not at the initial check.
            if (currentNumberOfAttempts > 0) {
                LOGGER.info(new StringBuilder("Current attempts are ")
                        .append(currentNumberOfAttempts)
                        .append(". ")
                        .append(buildErrorMsg(nonexistentFilePathSet))
                        .toString());
            }

            if (currentNumberOfAttempts < maxNumberOfAttempts) {
                waitForRetry(waitTime);
            }
        } while (!nonexistentFilePathSet.isEmpty() && currentNumberOfAttempts < maxNumberOfAttempts);

        // This is reached after the last attempt and lists every local path still missing.
        if (!nonexistentFilePathSet.isEmpty()) {
            throwFileManagementException(nonexistentFilePathSet);
        }
    }

    private boolean checkBlobPathExist(String filePath) {
        // A path ending in "/" is accepted without a remote lookup.
        if (filePath.endsWith("/")) {
            return true;
        } else {
            filePath = cloudStorageClient.encodeUrl(filePath);
            return cloudStorageClient.exists(filePath);
        }
    }

    /**
     * Checks existence of a file path set, it will retry if any of them can't be found.
     *
     * @param filePaths non null file paths
     * @throws FileManagementException if there is any file paths can't be found
     */
    public void checkFileExistenceWithRetry(final Set<String> filePaths) throws FileManagementException {
        final int waitTime = getWaitTime();
        final int maxNumberOfAttempts = getMaxNumberOfAttempts();

        checkFileExistenceWithRetry(filePaths, waitTime, maxNumberOfAttempts);
    }

    /**
     * Checks existence of a single file path, it will retry if it can't be found.
     *
     * @param filePath non null and non empty file path
     * @throws FileManagementException if the file path can't be found
     */
    public void checkFileExistenceWithRetry(final String filePath) throws FileManagementException {
        checkFileExistenceWithRetry(new HashSet<>(Arrays.asList(filePath)));
    }

    /**
     * Checks existence of a single file path with outer specified wait time, it will retry if it can't be found.
     *
     * @param filePath non null and non empty file path
     * @param waitTime waiting time in second
     * @param maxNumberOfAttempts max number of attempts
     * @throws FileManagementException if the file path can't be found
     */
    public void checkFileExistenceWithRetry(final String filePath, final int waitTime, final int maxNumberOfAttempts) throws FileManagementException {
        checkFileExistenceWithRetry(new HashSet<>(Arrays.asList(filePath)), waitTime, maxNumberOfAttempts);
    }

    /**
     * Gets the existing instance of FileExistenceHelper.
     *
     * @return the singleton instance of FileExistenceHelper
     */
    public static FileExistenceHelper getInstance() {
        return INSTANCE;
    }
}
