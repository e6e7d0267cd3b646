/*
 * Command-line benchmark that times how long workflow templates and then work orders take to load
 * from the database. main parses the arguments and hands them to the constructor, which builds a
 * Hibernate session factory and registers it in HibernateUtil before creating the process reader
 * from it. perform then loads templates one id at a time, timing each, and finally times a single
 * work-order fetch.
 */
package com.sysavio.workflow.migration.util;

import com.google.common.base.Stopwatch;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.migration.util.workorder.Args;
import com.sysavio.workflow.migration.util.workorder.WorkflowProcessReader;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.impl.SessionFactoryImpl;

public class WorkflowLoadEntityBenchmarkTool {
    private TemplateTableReader templateTableReader;
    private WorkflowProcessReader workflowProcessReader;
    private Logger logger = Logger.getLogger(WorkflowLoadEntityBenchmarkTool.class);
    private Args args;
    
    public static void main(String[] args) throws Exception {
        Args args2 = new Args();
        args2.parseArgs(args);
        
        WorkflowLoadEntityBenchmarkTool tool = new WorkflowLoadEntityBenchmarkTool(args2);
        tool.perform();
        
    }
    
    /**
     * initHibernate must run first, because the reader is given whatever session factory
     * HibernateUtil holds at that moment.
     */
    public WorkflowLoadEntityBenchmarkTool(Args args) {
        this.args = args;
        initHibernate();
        workflowProcessReader = new WorkflowProcessReader(args, HibernateUtil.getSessionFactory());
    }

    void perform() {
        // One stopwatch spans both phases; the template total also includes fetching the id list
        // and the per-template logging.
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        templateTableReader = new TemplateTableReader();
        stopwatch.start();
        logger.info("start loading templates ...");
        List<Long> templateIds = templateTableReader.loadTemplateIds();
        
        int successfulCount=0;
        for(long templateId : templateIds) {
            // A failing template is logged and skipped, so the loop goes on; for example, 10 ids
            // with 2 failures report "Loaded 8 templates".
            try {
                Stopwatch templateStopwatch = Stopwatch.createStarted();
                logger.info("Loading template id:" + templateId);
                WorkflowTemplate wf = templateTableReader.loadTemplate(templateId);
                templateStopwatch.stop();
                // The counter rises only after loadTemplate returns without throwing.
                ++successfulCount;
                logger.info("Loaded template id:" + templateId 
                        + ", name " + wf.getFullName()
                        + ", total cost " + templateStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
            } catch (Exception e) {
                logger.error("Load template id:" + templateId + " failed", e);
            }
        }
        stopwatch.stop();
        long templateLoadingTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        logger.info("Loaded " + successfulCount + " templates total cost " 
                + templateLoadingTime + " ms");
        // reset clears the template time so the second reading covers only the work-order fetch.
        stopwatch.reset();
        stopwatch.start();
        logger.info("start loading failed proess...");
        List<WorkflowProcess> failedWorkorders = workflowProcessReader.getWorkflowProcess(0, 0);
        stopwatch.stop();
        long workorderLoadingTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        logger.info("Loaded " + failedWorkorders.size() + " failed work orders totally cost " 
                + workorderLoadingTime + " ms");
    }

    void initHibernate() {
        Configuration configuration = new Configuration();
        configuration.configure("/hibernate.cfg-single.xml");
        // Setting the URL after configure overrides any connection URL in the XML resource, so the
        // target database comes from the command line.
        configuration.setProperty("hibernate.connection.url", args.getConnectUrl());
        SessionFactoryImpl sessionFactory = (SessionFactoryImpl)configuration.buildSessionFactory();
        HibernateUtil.setSessionFactory(sessionFactory);
    }

    class DummyCache extends WorkflowProcessCache {

        @Override
        public WorkflowProcess get(Serializable key) {
            return null;
        }

        public DummyCache(String name, int size) {
            super(name, size);
        }
        
    }

}
