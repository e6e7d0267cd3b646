/*
 * Builds a PostgreSQL database holding the jBPM schema with the extra columns, seeds one template
 * with a start and an end node plus a failed and a completed work order, runs the migration tool's
 * main against it and checks the new tables by plain JDBC. The database is dropped and recreated
 * around every test, so each test starts from the same rows. The second test adds a subprocess
 * under the failed order's root token to check that it moves as well.
 */
package com.sysavio.workflow.migration.util;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.entity.WorkflowTemplateTypeId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A template and a failed work order kept in jBPM's tables as the earlier releases kept them are
 * migrated by the tool's main into the new tables, the template under the legacy id that the work order
 * names, and the completed work order beside it stays behind. Needs the PostgreSQL of the machine
 * (127.0.0.1:5432, user postgres); the tables go to the database mig_test, created and dropped here.
 */
public class DenormalizeMigrationToolTest {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    private static final String URL = SERVER + "mig_test";
    /** The legacy template's id, which no fresh sequence gives first. */
    private static final long TEMPLATE = 7L;

    @Before
    public void createDatabase() throws Exception {
        // A database can't be dropped or created from a session connected to it, so these run from
        // the postgres database; dropping first clears what an aborted run left behind.
        execute(SERVER + "postgres", "DROP DATABASE IF EXISTS mig_test", "CREATE DATABASE mig_test");
        // the jBPM tables, then the columns that the earlier releases added to them
        new Configuration().configure("/hibernate.cfg.xml").setProperty("hibernate.connection.url", URL)
            .buildSessionFactory().close();
        execute(URL, "ALTER TABLE jbpm_processdefinition ADD COLUMN processdefinitiontypeid int4",
            "ALTER TABLE jbpm_processinstance ADD COLUMN IF NOT EXISTS operationalprocessstatusid int4,"
                + " ADD COLUMN IF NOT EXISTS processpriorityid int4, ADD COLUMN IF NOT EXISTS isactive int4,"
                + " ADD COLUMN IF NOT EXISTS updatedate timestamp",
            "ALTER TABLE jbpm_token ADD COLUMN IF NOT EXISTS operationalstatusid int4");
        Connection connection = DriverManager.getConnection(URL, "postgres", "");
        try {
            // Replica mode stops PostgreSQL firing triggers, among them the foreign-key checks,
            // for this session, so rows that point at each other, such as the template naming
            // start node 10 before that node exists, can go in in any order.
            connection.createStatement().execute("SET session_replication_role = replica");
            insert(connection, "INSERT INTO jbpm_processdefinition (id_, class_, name_, version_,"
                + " isterminationimplicit_, startstate_, processdefinitiontypeid) VALUES (?, ?, ?, ?, ?, ?, ?)",
                TEMPLATE, "W", "Ingest", 1, false, 10L, 2);
            // These two module rows attach a task-management and a context definition to the
            // template.
            insert(connection, "INSERT INTO jbpm_moduledefinition (id_, class_, name_, processdefinition_)"
                + " VALUES (?, ?, ?, ?)", 30L, "T", "org.jbpm.taskmgmt.def.TaskMgmtDefinition", TEMPLATE);
            insert(connection, "INSERT INTO jbpm_moduledefinition (id_, class_, name_, processdefinition_)"
                + " VALUES (?, ?, ?, ?)", 31L, "C", "org.jbpm.context.def.ContextDefinition", TEMPLATE);
            String node = "INSERT INTO jbpm_node (id_, class_, name_, processdefinition_, nodecollectionindex_,"
                + " isasync_, isasyncexcl_) VALUES (?, ?, ?, ?, ?, ?, ?)";
            // The start node sits at index 0 and the end node at index 1 of the template's node
            // list, joined by transition 20 as the start node's first leaving transition.
            insert(connection, node, 10L, "R", "start", TEMPLATE, 0, false, false);
            insert(connection, node, 11L, "E", "end", TEMPLATE, 1, false, false);
            insert(connection, "INSERT INTO jbpm_transition (id_, name_, processdefinition_, from_, to_, fromindex_)"
                + " VALUES (?, ?, ?, ?, ?, ?)", 20L, "to end", TEMPLATE, 10L, 11L, 0);
            Timestamp start = Timestamp.valueOf("2026-01-05 10:00:00");
            Timestamp end = Timestamp.valueOf("2026-01-05 10:05:00");
            String process = "INSERT INTO jbpm_processinstance (id_, version_, start_, end_, issuspended_,"
                + " processdefinition_, roottoken_, operationalprocessstatusid, processpriorityid, isactive)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            String token = "INSERT INTO jbpm_token (id_, version_, start_, end_, nextlogindex_,"
                + " isabletoreactivateparent_, isterminationimplicit_, issuspended_, node_, processinstance_,"
                + " operationalstatusid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Work order 100 has failed: it and its root token 200 both carry the ERROR ordinal,
            // and the token rests on end node 11, whose name "end" the test later expects as the
            // current node name.
            insert(connection, process, 100L, 1, start, end, false, TEMPLATE, 200L, ProcessStatus.ERROR.ordinal(), 0, 1);
            insert(connection, token, 200L, 1, start, end, 0, false, false, false, 11L, 100L,
                ProcessStatus.ERROR.ordinal());
            // Work order 101 matches 100 except for its COMPLETED status, the case the test
            // expects to stay out of the new tables.
            insert(connection, process, 101L, 1, start, end, false, TEMPLATE, 201L, ProcessStatus.COMPLETED.ordinal(), 0, 1);
            insert(connection, token, 201L, 1, start, end, 0, false, false, false, 11L, 101L,
                ProcessStatus.COMPLETED.ordinal());
        } finally {
            connection.close();
        }
    }

    @After
    public void dropDatabase() throws Exception {
        // FORCE ends any sessions still open on mig_test, so the drop doesn't fail on a connection
        // left open.
        execute(SERVER + "postgres", "DROP DATABASE IF EXISTS mig_test WITH (FORCE)");
    }

    @Test
    public void templatesAndFailedWorkOrdersMoveToTheNewTables() throws Exception {
        DenormalizeMigrationTool.main(new String[] { "-cs", URL });

        Connection connection = DriverManager.getConnection(URL, "postgres", "");
        try {
            ResultSet template = connection.createStatement().executeQuery(
                "SELECT id, name, version, typeid, contenttype FROM ttv_template");
            template.next();
            // The template keeps legacy id 7, which the migrated work order's templateid must
            // carry as well.
            assertEquals(TEMPLATE, template.getLong("id"));
            assertEquals("Ingest", template.getString("name"));
            assertEquals(1, template.getInt("version"));
            // Type and content type are compared by enum ordinal, the form in which the new tables
            // hold them.
            assertEquals(WorkflowTemplateTypeId.ACTIVE.ordinal(), template.getInt("typeid"));
            assertEquals(TemplateContentTypeEnum.FS_BINARY.ordinal(), template.getInt("contenttype"));
            // The join through the root token reads the node name and status that the work order's
            // token carried over.
            ResultSet process = connection.createStatement().executeQuery(
                "SELECT p.processid, p.templateid, t.currentnodename, t.operationalstatus FROM ttv_processinstance p"
                    + " JOIN ttv_token t ON t.tokenid = p.roottokenid");
            process.next();
            assertEquals(100L, process.getLong(1));
            assertEquals(TEMPLATE, process.getLong(2));
            assertEquals("end", process.getString(3));
            assertEquals(ProcessStatus.ERROR.ordinal(), process.getInt(4));
            // A second row here would mean that completed work order 101 was migrated too.
            assertEquals(false, process.next());
            // pg_tables lists the tables of the current database, so an empty result means main
            // left no table of that name behind.
            assertEquals(false, connection.createStatement().executeQuery(
                "SELECT 1 FROM pg_tables WHERE tablename = 'jbpm_processdefinition_tmp'").next());
        } finally {
            connection.close();
        }
    }

    /**
     * A subprocess of the failed work order moves with it.
     */
    @Test
    public void aSubprocessMovesWithItsWorkOrder() throws Exception {
        Timestamp start = Timestamp.valueOf("2026-01-05 10:01:00");
        Connection connection = DriverManager.getConnection(URL, "postgres", "");
        try {
            connection.createStatement().execute("SET session_replication_role = replica");
            // Process 102 is COMPLETED, yet its superprocesstoken_ is 200, the root token of
            // failed work order 100, so it is expected to move with its parent.
            insert(connection, "INSERT INTO jbpm_processinstance (id_, version_, start_, end_, issuspended_,"
                + " processdefinition_, roottoken_, superprocesstoken_, operationalprocessstatusid, processpriorityid,"
                + " isactive) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                102L, 1, start, start, false, TEMPLATE, 202L, 200L, ProcessStatus.COMPLETED.ordinal(), 0, 1);
            insert(connection, "INSERT INTO jbpm_token (id_, version_, start_, end_, nextlogindex_,"
                + " isabletoreactivateparent_, isterminationimplicit_, issuspended_, node_, processinstance_,"
                + " operationalstatusid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                202L, 1, start, start, 0, false, false, false, 11L, 102L, ProcessStatus.COMPLETED.ordinal());
        } finally {
            connection.close();
        }

        DenormalizeMigrationTool.main(new String[] { "-cs", URL });

        connection = DriverManager.getConnection(URL, "postgres", "");
        try {
            // Ordering by id fixes the expected sequence 100 then 102; completed work order 101
            // would sort between them, so finding 102 second shows it was left out.
            ResultSet process = connection.createStatement().executeQuery(
                "SELECT processid FROM ttv_processinstance ORDER BY processid");
            assertEquals(true, process.next());
            assertEquals(100L, process.getLong(1));
            assertEquals(true, process.next());
            assertEquals(102L, process.getLong(1));
        } finally {
            connection.close();
        }
    }

    /**
     * Opens one connection per call and runs the statements in order on one Statement, so a
     * failing statement stops the rest; the connection is closed either way.
     */
    private static void execute(String url, String... statements) throws Exception {
        Connection connection = DriverManager.getConnection(url, "postgres", "");
        try {
            Statement statement = connection.createStatement();
            for (String sql : statements) {
                statement.execute(sql);
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Binds each value to the placeholder at its position plus one, as JDBC counts from 1;
     * setObject lets the driver choose the SQL type from the Java type, so a Long goes in as
     * bigint and a Boolean as boolean.
     */
    private static void insert(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        statement.executeUpdate();
        statement.close();
    }
}
