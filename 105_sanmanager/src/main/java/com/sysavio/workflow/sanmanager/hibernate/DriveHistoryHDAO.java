package com.sysavio.workflow.sanmanager.hibernate;

import com.sysavio.workflow.sanmanager.entities.SANDriveHistory;

import org.hibernate.Session;

//This DAO configures SANDriveHistory as the persistence class
public class DriveHistoryHDAO extends AbstractHibernateDAO<SANDriveHistory, Long>{
	/**
	 * Adds no queries of its own; everything goes through the inherited generic methods.
	 */
	public DriveHistoryHDAO(final Session session) {
		super(SANDriveHistory.class, session);
	}

}
