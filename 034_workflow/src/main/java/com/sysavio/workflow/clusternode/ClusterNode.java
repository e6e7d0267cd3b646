package com.sysavio.workflow.clusternode;

import com.sysavio.workflow.test.util.TestUtil;

import java.io.File;

import org.testng.annotations.Test;

/**
 * This process emulates a single node in the cluster.
 * 
 * If there is a file called "restart" in the product directory, this node will restart the server and remove
 * the file
 */
@Test(groups = "cluster")
public class ClusterNode {

    /**
     * Run length in ms, taken from the "duration" property. The default 3300000 is 55 minutes. A
     * non-numeric value throws when the class initializes.
     */
    private static final long RUNTIME = Long.parseLong(System.getProperty("duration", "3300000")); // 55mins
    private File restartMessageFile = null;

    @Test
    public void testHistoryLogsOnFilesystem() throws Exception {
        long startTime = System.currentTimeMillis();

        // in case an old restart file is still present when we start
        restartMessageFile = new File(System.getProperty("com.sysavio.cms.product.dir") + "/restart");
        if (restartMessageFile.exists()) {
            restartMessageFile.delete();
        }

        do {
            restartMessageFile = new File(System.getProperty("com.sysavio.cms.product.dir") + "/restart");
            if (restartMessageFile.exists()) {
                restart();
            }
            // Polls every 5 s. The body always runs at least once, even if RUNTIME is 0.
            Thread.sleep(5000L);
        } while (System.currentTimeMillis() < startTime + RUNTIME);

    }

    private void restart() throws InterruptedException {
        TestUtil.restart();
        // The file is deleted only after the restart, so the next poll does not restart again. If
        // the delete fails, every later poll restarts.
        restartMessageFile.delete();
    }
}
