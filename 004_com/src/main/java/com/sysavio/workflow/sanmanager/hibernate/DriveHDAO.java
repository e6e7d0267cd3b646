package com.sysavio.workflow.sanmanager.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.sanmanager.entities.SANDrive;

import org.hibernate.Session;

/**
 * Binds the generic DAO to SANDrive entities with Long identifiers, using the supplied Session.
 */
public class DriveHDAO extends HibernateDAO<SANDrive, Long> {

    /**
     * Constructor, instantiates the persistent class variable.
     * @param session The Hibernate Session to associate with this DAO.
     */
    public DriveHDAO(Session session) {
        super(SANDrive.class, session);
    }

}
