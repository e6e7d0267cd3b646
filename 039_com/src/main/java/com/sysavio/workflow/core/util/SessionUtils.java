package com.sysavio.workflow.core.util;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Opens and closes the short-lived Hibernate sessions of the read and DAO methods. Each call to
 * getSession opens a new session of its own; the caller closes it in a finally block.
 */
public final class SessionUtils {
  private static final Logger LOGGER = Logger.getLogger(SessionUtils.class);

  private SessionUtils() {

  }

  public static Session getSession(SessionFactory sessionFactory) {
    return sessionFactory.openSession();
  }

  /**
   * Closes the session if it is still open. A failure to close is logged, so it does not hide the
   * outcome of the work done with the session.
   */
  public static void closeSession(Session session) {
    if (session == null || !session.isOpen()) {
      return;
    }
    try {
      session.close();
    } catch (HibernateException e) {
      LOGGER.warn("Fail to close hibernate session: " + e.getMessage(), e);
    }
  }
}
