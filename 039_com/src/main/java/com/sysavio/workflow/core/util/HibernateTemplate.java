/*
 * Wraps Hibernate session handling and converts scalar query results. The query methods open a
 * session through SessionUtils, bind positional parameters from index 0, read one unique result
 * and close the session in a finally block. The converters turn that result into an int or long,
 * using -1 when the value is missing or cannot be read. The IN-clause helpers build placeholder
 * lists and bind enum ordinals, so a query's text and its bound values can be built to line up.
 */
package com.sysavio.workflow.core.util;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.util.CollectionUtils;

public class HibernateTemplate {
  private static final Logger LOGGER = Logger.getLogger(HibernateTemplate.class);

  /**
   * Binds each element of parameters to position i, so the HQL must use placeholders numbered from
   * 0. The session is closed even when the query fails. Null, non-numeric or unparsable results
   * come back as -1.
   */
  public Long queryForLong(SessionFactory sessionFactory, String hsql, Object... parameters) {
    Session session = SessionUtils.getSession(sessionFactory);
    try {
      Query query = session.createQuery(hsql);
      if (!ArrayUtils.isEmpty(parameters)) {
        for (int i = 0; i < parameters.length; i++) {
          query.setParameter(i, parameters[i]);
        }
      }
      Object value = query.uniqueResult();

      return HibernateTemplate.toLong(value);
    } finally {
      SessionUtils.closeSession(session);
    }
  }

  /**
   * The query is passed in already built. The session opened here is only closed afterwards; the
   * method reads the query's unique result and converts it to an int.
   */
  public static int queryForInt(SessionFactory sessionFactory, org.hibernate.Query query) {
    Session session = SessionUtils.getSession(sessionFactory);
    try {
      return HibernateTemplate.toInteger(query.uniqueResult());
    } finally {
      SessionUtils.closeSession(session);
    }
  }

  /**
   * Native SQL counterpart of queryForLong, returning an int. A null or empty parameter array
   * means nothing is bound.
   */
  public static int sqlQueryForInt(SessionFactory sessionFactory, String sql, Object... parameters) {
    Session session = SessionUtils.getSession(sessionFactory);
    try {
      SQLQuery query = session.createSQLQuery(sql);
      if (parameters != null && parameters.length > 0) {
        for (int i = 0; i < parameters.length; i++) {
          query.setParameter(i, parameters[i]);
        }
      }

      return HibernateTemplate.toInteger(query.uniqueResult());
    } finally {
      SessionUtils.closeSession(session);
    }
  }

  /**
   * Uses -1 as the value for anything it cannot convert. A Number is narrowed with intValue, so
   * 3.7 gives 3, and a long above the int range keeps only its low 32 bits. A String is parsed, so
   * "12" gives 12 and "abc" gives -1 after a debug log. Null and any other type also give -1.
   */
  public static int toInteger(Object value) {
    int res = -1;
    if (value instanceof Number) {
      res = ((Number) value).intValue();
    } else if (value instanceof String) {
      try {
        res = Integer.parseInt("" + value);
      } catch (NumberFormatException e) {
        LOGGER.debug("Failed to parse the Integer value:" + value + " Error:" + e.getMessage());
      }
    }
    return res;
  }

  /**
   * Converts only the first element. An empty or null list gives -1, as does a null first element.
   */
  public static int toInteger(List<?> queryResult) {
    if (CollectionUtils.isEmpty(queryResult)) {
      return -1;
    }
    Object value = Iterables.getFirst(queryResult, Object.class);
    return HibernateTemplate.toInteger(value);
  }

  /**
   * Same rules as the int version but widened to long, so large counts are not truncated.
   */
  public static long toLong(Object value) {
    long result = -1;
    if (value instanceof Number) {
      result = ((Number) value).longValue();
    } else if (value instanceof String) {
      try {
        result = Long.parseLong("" + value);
      } catch (NumberFormatException e) {
        LOGGER.debug("Failed to parse the long value:" + value + " Error:" + e.getMessage());
      }
    }
    return result;
  }

  /**
   * Builds ordinal placeholders starting at startIndex. For example, (3, 2) gives "(?3,?4)". A
   * zero or negative amount gives "", with no parentheses.
   */
  public static String constructInParameters(int startIndex, int amount) {
    if (amount <= 0) {
      return "";
    }

    StringBuilder st = new StringBuilder();
    for (int i = 0; i < amount; i++) {
      if (st.length() > 0) {
        st.append(",");
      }
      st.append("?").append(startIndex + i);
    }
    return '(' + st.toString() + ')';
  }

  /**
   * Writes enum ordinals inline as a comma list, for example [B, D] with ordinals 1 and 3 gives
   * "1,3". The caller must add the parentheses, and an empty or null list gives "".
   */
  public static String constructInValues(List<? extends Enum<?>> enumList) {
    if (CollectionUtils.isEmpty(enumList)) {
      return "";
    }

    List<Integer> ordinals = new ArrayList<>();
    for (Enum<?> e : enumList) {
      ordinals.add(e.ordinal());
    }

    return StringUtils.join(ordinals, ",");
  }

  /**
   * Binds each enum's ordinal at startIndex, startIndex+1 and so on, in the collection's iteration
   * order. It pairs with constructInParameters when given the same startIndex and the collection's
   * size.
   */
  public static void constructInParameter(org.hibernate.Query query, int startIndex, Collection<? extends Enum<?>> enumList) {
    if (CollectionUtils.isEmpty(enumList)) {
      return;
    }

    int start = startIndex;
    for (Enum<?> e : enumList) {
      query.setParameter(start, e.ordinal());
      start++;
    }
  }

}
