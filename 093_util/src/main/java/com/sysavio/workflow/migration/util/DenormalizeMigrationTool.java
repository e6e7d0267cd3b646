/*
 * Command-line entry point that parses the arguments and either prints help or runs one of two
 * migrations. Work-order-only mode runs WorkOrderMigration alone, and the other mode runs
 * WorkflowDataMigrator, which migrates templates and then work orders. Before either migration
 * runs, the status filter in Args is preset. Argument errors print usage, and any failure is
 * logged and ends the process with exit code 1.
 */
package com.sysavio.workflow.migration.util;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.migration.util.workorder.Args;
import com.sysavio.workflow.migration.util.workorder.WorkOrderMigration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DenormalizeMigrationTool {


    private static Logger logger = Logger.getLogger(DenormalizeMigrationTool.class);

    private DenormalizeMigrationTool() {
    }

    public static void main(String[] args) {
        Args globalArgs = new Args();
        try {
            globalArgs.parseArgs(args);
            if (globalArgs.isEnableHelp()) {
                globalArgs.printHelp();
                return;
            }

            // Both branches reach the work-order migration, because WorkflowDataMigrator.migrate
            // runs its own WorkOrderMigration after the templates.
            if (globalArgs.isWoOnlyMode()) {
                globalArgs = preHandleWOArgs(globalArgs);
                WorkOrderMigration woMigration = new WorkOrderMigration(globalArgs);
                woMigration.migrate();
            } else {
                globalArgs = preHandleTemplateArgs(globalArgs);
                WorkflowDataMigrator migrator = new WorkflowDataMigrator(globalArgs);
                migrator.migrate();
            }
        } catch (IllegalArgumentException e) {
            logger.error("Failed to read the execution arguments : " + e.getMessage(), e);
            globalArgs.printUsage(null);
            System.exit(1);
        } catch (Exception e) {
            logger.error("Failed to execut the migration: " + e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Any status filter the user gave is replaced with the ERROR ordinal alone, and a one-element
     * list joins to a string with no comma.
     */
    private static Args preHandleTemplateArgs(Args globalArgs) {
        List<Integer> statusList = new ArrayList<Integer>();
        statusList.add(ProcessStatus.ERROR.ordinal());
        globalArgs.setStatus(StringUtils.join(statusList, ","));
        return globalArgs;
    }

    /**
     * If user not specified something, then only migrate
     * Error, Cancled, COmpleted Work Orders
     */
    private static Args preHandleWOArgs(Args globalArgs) {
        // The default applies only when neither a status nor a process id was given. The three
        // ordinals then join as "e,c,d" in ERROR, CANCELLED, COMPLETED order, read from
        // ProcessStatus.
        if (!globalArgs.hasProcessStatus() && !globalArgs.hasProcessId()) {
            ArrayList<Integer> statusList = Lists.newArrayList(ProcessStatus.ERROR.ordinal(),
                    ProcessStatus.CANCELLED.ordinal(), ProcessStatus.COMPLETED.ordinal());
            globalArgs.setStatus(StringUtils.join(statusList, ","));
            logger.info("No specified filter for Work Order, will migrate the Work Orders in these status["
                    + globalArgs.getStatus() + "]");
        }
        return globalArgs;
    }

}
