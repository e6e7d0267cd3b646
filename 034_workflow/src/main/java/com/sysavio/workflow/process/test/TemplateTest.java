/*
 * Exercises the template services looked up from the default ServiceRegistry. It compiles a
 * packaged PAR file and a plain XML definition, reads the resulting templates by name and version,
 * checks previous versions and deactivation, and adds and removes a selector key. The tests are
 * ordered through dependsOnMethods into chains that all start at service: testPAR,
 * testVersionForPar, testDeletionOfOldTemplates, testDelete; testXml, testVersionForXml; and
 * testAddSelector, testRemoveSelector. State passes between tests only through idToBeDeleted.
 */
package com.sysavio.workflow.process.test;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.driver.template.watch.PackagedFileReader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.testng.Assert;
import org.testng.annotations.Test;

@Test(groups = "normal")
public class TemplateTest {

    /**
     * Set by testPAR to the id of the compiled Echo template and read by testDelete. It stays null
     * if testPAR does not run, but TestNG then skips testDelete through the dependency chain.
     */
    private Long idToBeDeleted;
    private Logger logger = Logger.getLogger(TemplateTest.class);

    @Test
    void service() {
        Assert.assertNotNull(getService(ITemplateService.class));
    }

    private ITemplateService getTemplateService() {
        return getService(ITemplateService.class);
    }

    private ITemplateLoaderService getTemplateLoaderService() {
        return getService(ITemplateLoaderService.class);
    }

    private <T> T getService(Class<T> clazz) {
        return ServiceRegistry.getDefault().lookup(clazz);
    }

    @Test(dependsOnMethods = { "service" })
    void testPAR() throws Exception {
        // createPar already sleeps 10 seconds after compiling; together with this sleep, the test
        // waits 70 seconds before the template is expected to be registered.
        createPar(new File("resources/Echo.par"));
        Thread.sleep(60 * 1000);
        WorkflowTemplate newTemplate = getTemplateService().getTemplateByName("Echo");
        Assert.assertNotNull(newTemplate);
        idToBeDeleted = newTemplate.getId();
    }

    private void createPar(File par) throws InterruptedException {
        // PAR files are read through PackagedFileReader, while createXml reads XML files with
        // FileReader; both go to the same runCompiler call.
        getTemplateLoaderService().runCompiler(par, new PackagedFileReader(par));
        Thread.sleep(TimeUnit.SECONDS.toMillis(10));
    }

    @Test(dependsOnMethods = { "testPAR" })
    void testVersionForPar() {
        Assert.assertEquals(29, getTemplateService().getTemplateByName("Echo").getVersion());
    }

    @Test(dependsOnMethods = { "service" })
    void testXml() throws Exception {
        createXml(new File("resources/processdefinition.xml"));
        Thread.sleep(60 * 1000);
        Assert.assertNotNull(getTemplateService().getTemplateByName("Echo2"));
    }

    private void createXml(File xml) throws InterruptedException {
        getTemplateLoaderService().runCompiler(xml, new FileReader(xml));
        Thread.sleep(TimeUnit.SECONDS.toMillis(10));
    }

    @Test(dependsOnMethods = { "testXml" })
    void testVersionForXml() {
        Assert.assertEquals(21, getTemplateService().getTemplateByName("Echo2").getVersion());
    }

    private void setId(WorkflowTemplate template, Long id) throws NoSuchFieldException, SecurityException,
            IllegalArgumentException, IllegalAccessException {
        template.setId(id);
    }

    void testGetAllTemplateNames() {
        List<String> names = getTemplateService().getAllActivatedTemplateNames();
        Assert.assertEquals(names.contains("Asset Ingest - v48"), true);
    }

    void testGetTemplate() throws DriverException {
        WorkflowTemplate template;
        template = getTemplateService().getTemplateById(3L);
        Assert.assertEquals(template.getName(), "Asset Ingest");
    }

    void testGetTemplateByFullName() {
        Assert.assertNotNull(getTemplateService().getTemplateByFullName("Asset Ingest - v48"));
    }

    void testGetTemplateByName() {
        Assert.assertNotNull(getTemplateService().getTemplateByName("Asset Ingest"));
    }

    @Test(dependsOnMethods = { "testDeletionOfOldTemplates" })
    void testDelete() throws Exception {
        WorkflowTemplate template = getTemplateService().getTemplateById(idToBeDeleted);
        Assert.assertNotNull(template);
        getTemplateService().deactivate(idToBeDeleted);
        // After deactivate, looking up the template by its full name must return null, so the
        // template object is read before deactivation to keep its full name.
        Assert.assertNull(getTemplateService().getTemplateByFullName(template.getFullName()));
    }

    @Test(dependsOnMethods = { "testVersionForPar" })
    void testDeletionOfOldTemplates() throws Exception {
        WorkflowTemplate template = getTemplateService().getTemplateByName("Echo");
        Assert.assertNotNull(template);
        // Once the new Echo version is loaded, getPreviousVersions must return an empty list for
        // it.
        Assert.assertTrue(getTemplateService().getPreviousVersions(template).isEmpty());
    }

    @Test(dependsOnMethods = { "service" })
    void testAddSelector() throws Exception {
        // The same key literal is reused in testRemoveSelector, which runs after this test and
        // removes the mapping created here; both tests resolve the template with id 3.
        String selectionKey = "020102";
        WorkflowTemplate template = getTemplateService().getTemplateById(3L);
        getTemplateService().addSelectorKey(selectionKey, template.getName());
        Assert.assertEquals(template.getName(), getTemplateService().getTemplateBySelectorKey(selectionKey).getName());
    }

    @Test(dependsOnMethods = { "testAddSelector" })
    void testRemoveSelector() throws DriverException {
        String selectionKey = "020102";
        WorkflowTemplate template = getTemplateService().getTemplateById(3L);
        getTemplateService().removeSelectorKey(selectionKey, template.getName());
        // After removal the key must no longer resolve to any template.
        Assert.assertNull(getTemplateService().getTemplateBySelectorKey(selectionKey));
    }
}
