package com.sysavio.workflow.sanmanager.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.sanmanager.entities.SANDriveHistory;

import org.hibernate.Session;

/**
 * Binds the generic DAO to SANDriveHistory entities with Long identifiers, using the supplied
 * Session.
 */
public class DriveHistoryHDAO extends HibernateDAO<SANDriveHistory, Long> {

    /**
     * Constructor, instantiates the persistent class variable.
     * @param session The Hibernate Session to associate with this DAO.
     */
    public DriveHistoryHDAO(Session session) {
        super(SANDriveHistory.class, session);
    }

}
