package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import org.hibernate.Criteria;
import org.hibernate.Session;

/**
 * This class is designed to convert workflow template xml to executable
 * workflow template.
 */
public class WFSJpdlXmlReader extends AbstractWFSJpdlXmlReader {
	private static final long serialVersionUID = 582032965130984683L;

	/**
	 * Initialize ResourceGroup list.
	 */
	@SuppressWarnings({ "unchecked" })
	public WFSJpdlXmlReader() {
		// Resource groups are loaded once per instance, so groups created later are not seen by
		// it. The session closes even when the query fails, and that failure escapes the
		// constructor.
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			Criteria criteria = session.createCriteria(ResourceGroup.class);
			groups = criteria.list();
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
}
