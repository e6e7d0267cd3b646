/*
 * Checks that a set of file or directory paths exist, rechecking the missing ones after a pause
 * until all appear or the attempts run out, then throwing FileManagementException naming those
 * still absent. One shared instance is reached through getInstance, and the wait in seconds and
 * the retry count come from RetryConfiguration unless the caller passes them in.
 */
package com.sysavio.workflow.webservice.common.util;

import com.sysavio.workflow.webservice.common.RetryConfiguration;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helper class to check existence of a file or directory with retry.
 *
 */
public final class FileExistenceHelper {

    private static final FileExistenceHelper INSTANCE = new FileExistenceHelper();
    private static final Logger LOGGER = Logger.getLogger(FileExistenceHelper.class);
    private static final String ERROR_MSG = "The following file paths can not be found: %s.";

    private FileExistenceHelper() {
        // Do nothing. Just forbid to create its instance outside
    }

    protected int getWaitTime() {
        return RetryConfiguration.getInstance().getWaitTimeBeforeRetry();
    }

    protected int getMaxNumberOfAttempts() {
        return RetryConfiguration.getInstance().getNumberOfRetryAttempts();
    }

    /**
     * Joins in the set's iteration order, which a HashSet does not fix: {"/a", "/b"} may give "The
     * following file paths can not be found: /b, /a."
     */
    private String buildErrorMsg(Set<String> inexistentFilePathSet) {
        StringBuilder inexistentFilePaths = new StringBuilder();
        String separator = "";
        for (String filePath : inexistentFilePathSet) {
            inexistentFilePaths.append(separator).append(filePath);
            separator = ", ";
        }
        return String.format(FileExistenceHelper.ERROR_MSG, inexistentFilePaths.toString());
    }

    private void throwFileManagementException(Set<String> inexistentFilePathSet) throws FileManagementException {
        String errorMessage = buildErrorMsg(inexistentFilePathSet);
        LOGGER.warn(errorMessage);
        throw new FileManagementException(errorMessage);
    }

    private void waitForRetry(int waitTimeInSeconds) {
        try {
            // The seconds are multiplied as a long, so a large wait does not overflow int.
            Thread.sleep(waitTimeInSeconds * 1000L);
        } catch (InterruptedException e) {
            // An interrupt is logged, the interrupt flag is restored, and the loop goes on to its next check.
            LOGGER.error("Exception occurs in Thread#sleep.", e);
            // With the flag set, each later sleep throws at once, so the remaining checks run back
            // to back.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes maxNumberOfAttempts + 1 checks with a wait before each recheck. With 2 it checks,
     * waits, checks, waits, checks, then throws if anything is still missing; with 0 or less it
     * checks once. The counter starts at -1 so the first check counts as attempt 0 and is not
     * logged.
     */
    private void checkFileExistenceWithRetry(Set<String> filePaths, int waitTime, int maxNumberOfAttempts) throws FileManagementException {
        int currentNumberOfAttempts = -1;
        // Works on a copy, so the caller's set is left unchanged; found paths are removed, so each
        // later pass rechecks only the missing ones.
        Set<String> inexistentFilePathSet = new HashSet<>(filePaths);
        do {
            inexistentFilePathSet.removeIf(filePath -> {
                File file = new File(filePath);
                return file.exists();
            });
            // An empty input set ends here on the first pass with no exception.
            if (inexistentFilePathSet.isEmpty()) {
                break;
            }
            if (++currentNumberOfAttempts > 0) {
                LOGGER.info(new StringBuilder("Current attempts are ")
                                                                .append(currentNumberOfAttempts)
                                                                .append(". ")
                                                                .append(buildErrorMsg(inexistentFilePathSet))
                                                                .toString());
            }
            if (currentNumberOfAttempts < maxNumberOfAttempts) {
                waitForRetry(waitTime);
            }
        } while (!inexistentFilePathSet.isEmpty() && currentNumberOfAttempts < maxNumberOfAttempts);

        if (!inexistentFilePathSet.isEmpty()) {
            throwFileManagementException(inexistentFilePathSet);
        }
    }

    /**
     * The retry settings are read afresh on each call.
     */
    public void checkFileExistenceWithRetry(Set<String> filePaths) throws FileManagementException {
        int waitTime = getWaitTime();
        int maxNumberOfAttempts = getMaxNumberOfAttempts();
        checkFileExistenceWithRetry(filePaths, waitTime, maxNumberOfAttempts);
    }

    public void checkFileExistenceWithRetry(String filePath) throws FileManagementException {
        checkFileExistenceWithRetry(new HashSet<>(Arrays.asList(filePath)));
    }

    public void checkFileExistenceWithRetry(String filePath, int waitTime, int maxNumberOfAttempts) throws FileManagementException {
        checkFileExistenceWithRetry(new HashSet<>(Arrays.asList(filePath)), waitTime, maxNumberOfAttempts);
    }

    public static FileExistenceHelper getInstance() {
        return INSTANCE;
    }
}
