package com.sysavio.workflow.sanmanager.hibernate;

import com.sysavio.workflow.sanmanager.entities.SANDrive;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

//This DAO configures SANDrive as the persistence class. It also adds
//any additional methods needed for drives such as findByName
public class DriveHDAO extends AbstractHibernateDAO<SANDrive, Long>{
	public DriveHDAO(final Session session) {
		super(SANDrive.class, session);
	}

	/**
	 * Names are treated as unique: no match returns null, and more than one match makes
	 * uniqueResult throw.
	 */
	public SANDrive findByName(String name) {
		Criteria criteria = getSession().createCriteria(SANDrive.class);

		criteria.add( Restrictions.eq("name", name) );
		
		return findUniqueByCriteria(criteria);
	}
}
