/*
 * Loads workflow templates through Hibernate, opening a session for each call and closing it in a
 * finally block. A licensed count limits results to the oldest templates by createDate, and a
 * blank entry means no limit. Lookups by id or name load the template, then run a separate query
 * for the licensed names and require the template's name to be among them. License failures are
 * raised as DriverRuntimeException.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseKeyConstants;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.DriverRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jbpm.graph.def.ProcessDefinition;

public class TemplateLoaderService implements ITemplateLoaderService {
	private static final String SERVICE_NAME = "Template Loader Service";

	@Override
	public List<String> getAllProcessDefinitionNames() {
		List<String> names = new ArrayList<String>();

		try {
			names = getLicensedTemplateNames();
		} catch (InvalidLicenseException e) {
			throw new DriverRuntimeException("Failed to load templates", e);
		}

		return names;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<WorkflowTemplate> getAllProcessDefinitions() {
		// Takes the oldest max templates by createDate, then sorts them by name in descending
		// order.
		final Session session = getSession();

		List<WorkflowTemplate> definitions = new ArrayList<WorkflowTemplate>();

		try {
			int max = getNumberOfLicensedTemplates();

			definitions = session.createCriteria(WorkflowTemplate.class)
					.addOrder(Order.asc("createDate"))
					.setMaxResults(max)
					.list();

			Collections.sort(definitions, new ProcessDefinitionComparator());
		} catch (InvalidLicenseException e) {
			throw new DriverRuntimeException("Failed to load templates", e);
		} finally {
			closeSession(session);
		}

		return definitions;
	}

	@Override
	public WorkflowTemplate getProcessDefinition(Serializable id) {
		final Session session = getSession();
		WorkflowTemplate definition = null;

		try {
			// checkForLicense opens its own session for the names query while this session is
			// still open.
			definition = (WorkflowTemplate) session.load(WorkflowTemplate.class, id);
			checkForLicense(definition);
		} catch (InvalidLicenseException e) {
			throw new DriverRuntimeException("License unavailable for template "
					+ definition.getName(), e);
		} finally {
			closeSession(session);
		}

		return definition;
	}

	@SuppressWarnings("unchecked")
	@Override
	public WorkflowTemplate getProcessDefinitionByName(String name) {
		final Session session = getSession();
		WorkflowTemplate definition = null;

		try {
			// Several versions may share a name; the newest comes first
			final Criteria criteria = session.createCriteria(WorkflowTemplate.class)
					.add(Restrictions.eq("name", name))
					.addOrder(Order.desc("version"));

			List<WorkflowTemplate> list = criteria.list();

			// With no match, definition stays null, which checkForLicense accepts, so an unknown
			// name returns null.
			if (list.size() > 0) {
				definition = list.iterator().next();
			}

			checkForLicense(definition);
		} catch (InvalidLicenseException e) {
			throw new DriverRuntimeException("License unavailable for template "
					+ name, e);
		} finally {
			closeSession(session);
		}

		return definition;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	private int getNumberOfLicensedTemplates() throws InvalidLicenseException {
		final LicenseManager lm = LicenseManager.getInstance();
		final String entry = lm.getObject(LicenseKeyConstants.TEMPLATES);

		// A missing or blank entry gives Integer.MAX_VALUE, so setMaxResults sets no real limit.
		// An entry of "5" allows the five oldest templates, and a non-numeric entry throws
		// NumberFormatException.
		if (entry == null || entry.trim().length() == 0) {
			return Integer.MAX_VALUE;
		}

		return Integer.parseInt(entry.trim());
	}

	@SuppressWarnings("unchecked")
	private List<String> getLicensedTemplateNames() throws InvalidLicenseException {
		List<String> result = new ArrayList<String>();

		int count = getNumberOfLicensedTemplates();

		final Session session = getSession();

		try {
			// There is one name per template row, so versions that share a name repeat it. If B, C
			// and A were created in that order and count is 2, the query gives B, C, which sorts
			// to B, C and reverses to C, B.
			result = session
					.createCriteria(WorkflowTemplate.class)
					.setProjection(Projections.property("name"))
					.addOrder(Order.asc("createDate"))
					.setMaxResults(count)
					.list();

			Collections.sort(result);
			Collections.reverse(result);
		} finally {
			closeSession(session);
		}

		return result;
	}

	private void checkForLicense(WorkflowTemplate definition)
	throws InvalidLicenseException {
		if (definition == null) {
			return;
		}

		// The check is by name, so every version with that name passes once any row with the name
		// falls within the licensed count.
		if (!getLicensedTemplateNames().contains(definition.getName())) {
			throw new InvalidLicenseException();
		}
	}

	private Session getSession() {
		return HibernateContext.getContext().openSession();
	}

	private void closeSession(Session session) {
		session.close();
	}

	class ProcessDefinitionComparator implements Comparator<ProcessDefinition> {
		@Override
		public int compare(ProcessDefinition pd1, ProcessDefinition pd2) {
			// Reversed name comparison, so the names sort Z to A.
			return pd2.getName().compareTo(pd1.getName());
		}
	}
}
