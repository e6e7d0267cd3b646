package com.sysavio.workflow.test.util;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.driver.template.watch.PackagedFileReader;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The Class TestUtil.
 */
public class TestUtil {

    /**
     * Deploy.
     *
     * @param file
     *            the file
     * @throws InterruptedException
     *             the interrupted exception
     */
    public static void deploy(File file) throws InterruptedException {
        // A sleep of zero makes Thread.sleep return at once, so this deploys without waiting.
        deploy(file, 0);

    }

    /**
     * Deploys the template and adds sleep the tests.
     *
     * @param file
     *            the file
     * @param sleep
     *            the sleep
     * @throws InterruptedException
     *             the interrupted exception
     */

    public static void deploy(File file, long sleep) throws InterruptedException {

        // The wait is in seconds: a sleep of 5 blocks the caller for 5000 ms after the compiler
        // call returns. A negative value makes Thread.sleep throw IllegalArgumentException.
        getService(ITemplateLoaderService.class).runCompiler(file, new PackagedFileReader(file));
        Thread.sleep(TimeUnit.SECONDS.toMillis(sleep));

    }

    /**
     * Deploy xml file.
     *
     * @param xml
     *            the xml file
     * @throws InterruptedException
     *             the interrupted exception
     */

    public static void deployXml(File xml) throws InterruptedException {

        // Reads the file through FileReader instead of PackagedFileReader, and never waits
        // afterwards.
        getService(ITemplateLoaderService.class).runCompiler(xml, new FileReader(xml));

    }

    /**
     * Returns the service instance.
     *
     * @param <T>
     *            the generic type
     * @param clazz
     *            the clazz
     * @return the T
     */
    public static <T> T getService(Class<T> clazz) {
        return ServiceRegistry.getDefault().lookup(clazz);

    }

    /**
     * Gets the resource management.
     *
     * @return the resource management
     */
    public static ResourceManagement getResourceManagement() {
        return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    /**
     * Returns the template service.
     * 
     * @return template service.
     */
    public static ITemplateService getTemplateService() {
        return getService(ITemplateService.class);
    }

    /**
     * Gets the workflow log service.
     *
     * @return the workflow log service
     */
    public static WorkflowLogService getWorkflowLogService() {
        return ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
    }

    /**
     * Starts WFLM with default product descriptor.
     */
    public static void start() {
        Platform.getPlatform().start(TestConstants.DEFAULT_WORKFLOW_XML);
    }

    /**
     * Stops WFLM with default product descriptor.
     */
    public static void stop() {
        // The process manager is looked up and stopped while the platform is still running. The
        // platform stops last.
        IProcessManagerService pm = ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
        pm.stop();
        Platform.getPlatform().stop(TestConstants.DEFAULT_WORKFLOW_XML);
    }

    /**
     * Stops and starts the wflm process with defualt product descriptor.
     */
    public static void restart() {

        // Blocks for two minutes after start. An interrupt cuts the wait short and is not passed
        // on.
        stop();
        start();
        try {
            TimeUnit.MINUTES.sleep(2);
        }
        catch (InterruptedException ie) {

        }
    }

    /**
     * Creates a restart file in the product directory.
     */
    public static void restartBootstrapAsync() throws IOException {

        // If the system property is unset, string concatenation gives the relative path
        // null/restart.
        File restartMessageFile = new File(System.getProperty("com.sysavio.cms.product.dir") + "/restart");

        // createNewFile returns false and leaves an existing file alone. It throws IOException if
        // the directory is missing.
        restartMessageFile.createNewFile();

    }

}
