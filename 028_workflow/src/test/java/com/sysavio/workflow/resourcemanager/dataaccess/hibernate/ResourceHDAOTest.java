/*
 * Builds one Hibernate session factory for the class from three mapping files. Each test stores
 * entities in one transaction and reads them back in another through the DAOs. Both tests share
 * that factory and its tables, which are created when the factory is built and dropped when it is
 * closed, so rows saved by one test are still there in the other. Each transaction uses the
 * thread-bound current session, which closes on commit, so the second getCurrentSession call
 * returns a fresh session and the reads are not served from the first session's cache.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A resource type, a resource group of it and a resource in the group are stored through the
 * resource mappings and found again by the resource manager's DAOs. Needs the PostgreSQL of the
 * machine (127.0.0.1:5432, user postgres); the tables go to the schema rm_test.
 */
public class ResourceHDAOTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void createSchema() throws Exception {
        String url = System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/postgres");
        java.sql.Connection connection = java.sql.DriverManager.getConnection(url, "postgres", "");
        // Done over plain JDBC before Hibernate starts, because the tables are created in rm_test
        // as the default schema. IF NOT EXISTS lets repeated runs reuse the schema.
        connection.createStatement().execute("CREATE SCHEMA IF NOT EXISTS rm_test");
        connection.close();
        // create-drop ties the tables' lifetime to this factory, and validation mode none turns
        // off Bean Validation of the entities.
        sessionFactory = new Configuration()
            .setProperty("hibernate.connection.driver_class", "org.postgresql.Driver")
            .setProperty("hibernate.connection.url", url)
            .setProperty("hibernate.connection.username", "postgres")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
            .setProperty("hibernate.default_schema", "rm_test")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .setProperty("hibernate.current_session_context_class", "thread")
            .setProperty("javax.persistence.validation.mode", "none")
            .addResource("com/sysavio/workflow/resourcemanager/entities/ResourceType.hbm.xml")
            .addResource("com/sysavio/workflow/resourcemanager/entities/ResourceGroup.hbm.xml")
            .addResource("com/sysavio/workflow/resourcemanager/entities/Resource.hbm.xml")
            .buildSessionFactory();
    }

    @AfterClass
    public static void close() {
        // Closing the factory drops the tables created when it was built.
        sessionFactory.close();
    }

    @Test
    public void definedGroupAndResourceAreFound() {
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        ResourceType type = new ResourceType();
        type.setSystemId("T1");
        type.setName("Transcoder");
        type.setConnectionType(ResourceConnectionType.URL);
        // Saved before the group and the resource that point to it.
        session.save(type);
        ResourceGroup group = new ResourceGroup();
        group.setName("Transcoders");
        group.setResourceType(type);
        session.save(group);
        Resource resource = new Resource();
        resource.setName("tc1");
        resource.setConnectionString("http://localhost:8080/tc");
        resource.setResourceType(type);
        // Ties the resource to the group from the resource side, and the lookup by group later
        // relies on this link.
        resource.addResourceGroup(group);
        session.save(resource);
        session.getTransaction().commit();

        session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        // The ids were assigned by save in the first transaction and are read back from the same
        // objects.
        List<Resource> inGroup = new ResourceHDAO(session).findByResourceGroup(group.getId());
        List<ResourceGroup> ofType = new ResourceGroupHDAO(session).findByResourceType(type.getId());
        ResourceType stored = (ResourceType) session.get(ResourceType.class, type.getId());
        session.getTransaction().commit();

        assertEquals(1, inGroup.size());
        assertEquals("tc1", inGroup.get(0).getName());
        assertEquals(1, ofType.size());
        assertEquals("Transcoders", ofType.get(0).getName());
        // The enum value must round-trip through the type's mapping.
        assertEquals(ResourceConnectionType.URL, stored.getConnectionType());
    }

    @Test
    public void searchSortsByTypeNameThenByCreateDate() {
        Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        ResourceType type = new ResourceType();
        type.setSystemId("T2");
        type.setName("Encoder");
        type.setConnectionType(ResourceConnectionType.URL);
        session.save(type);
        for (int i = 1; i <= 2; i++) {
            Resource resource = new Resource();
            resource.setName("enc" + i);
            resource.setConnectionString("http://localhost:8080/enc" + i);
            // i * 86400000L puts enc1 one day and enc2 two days after the epoch, so enc2 is the
            // later one.
            resource.setCreateDate(new Date(i * 86400000L));
            resource.setResourceType(type);
            session.save(resource);
        }
        session.getTransaction().commit();

        SearchCriteria criteria = new SearchCriteria();
        criteria.addParameter(new SortParameter("resourceType", SortingOrder.ASCENDING));
        // The order of the parameters matters: resource type first, then create date descending
        // within it.
        criteria.addParameter(new SortParameter("createDate", SortingOrder.DESCENDING));
        session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        List<Resource> sorted = new ResourceHDAO(session).findBySearchCriteria(criteria);
        session.getTransaction().commit();

        // Both resources have the Encoder type, so the create date decides between them: enc2, at
        // two days, comes before enc1, at one day. Only the first two rows are checked.
        assertEquals("enc2", sorted.get(0).getName());
        assertEquals("enc1", sorted.get(1).getName());
    }
}
