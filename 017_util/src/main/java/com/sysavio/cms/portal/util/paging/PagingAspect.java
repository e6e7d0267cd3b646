/*
 * Adds sorting and paging to JPA queries created inside methods marked PageTarget, driven by an
 * enclosing PageSource method called with (start, length, sortBy, ascending). The source advice
 * stores those arguments in thread-locals. The query advice reads them to append ORDER BY, sets
 * the first and maximum results, and runs a count query whose total it stores. The source advice
 * then writes that total into its result through a setter. Queries created outside such a
 * PageSource call on the same thread are left unchanged.
 */
package com.sysavio.cms.portal.util.paging;

import java.lang.reflect.Method;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PagingAspect {

    private static Logger LOGGER = Logger.getLogger(PagingAspect.class);

    /**
     * Per-thread paging request. It is set for the duration of a PageSource call and cleared
     * afterwards whether that call succeeds or fails; null means no paging is active.
     */
    private ThreadLocal<Integer> _start = new ThreadLocal<Integer>();
    private ThreadLocal<Integer> _length = new ThreadLocal<Integer>();
    private ThreadLocal<String> _sortBy = new ThreadLocal<String>();
    private ThreadLocal<Boolean> _isAscending = new ThreadLocal<Boolean>();
    /**
     * Total row count stored by the last paged query on this thread and read back by
     * pagingSourceAround.
     */
    private ThreadLocal<Integer> _count = new ThreadLocal<Integer>();

    @Pointcut("call(javax.persistence.Query javax.persistence.EntityManager.createQuery(java.lang.String)) && (args(queryString) && target(entityManager))")
    void pageableQueryCreation(EntityManager entityManager, String queryString) {}
    
    @Pointcut("execution(@com.sysavio.cms.portal.util.paging.PageTarget * *(..)) && @annotation(pageTarget)")
    void pagingTargetCall(PageTarget pageTarget) {}

    @Pointcut("execution(@com.sysavio.cms.portal.util.paging.PageSource * *(int, int, java.lang.String, boolean)) && (args(beginIndex, length, sortBy, isAscending) && @annotation(pageSource))")
    void pagingSourceCall(PageSource pageSource, int beginIndex, int length, String sortBy, boolean isAscending) {};

    @Around("pagingSourceCall(pageSource, start, length, sortBy, isAscending)")
    public Object pagingSourceAround(ProceedingJoinPoint joinPoint, PageSource pageSource, int start, int length, String sortBy, boolean isAscending) throws Throwable {
        _start.set(start);
        _length.set(length);
        _sortBy.set(sortBy);
        _isAscending.set(isAscending);
        Object returnValue = null;
        try {
            // Any PageTarget query created during this call is rewritten by queryCreationAround
            // using the values just stored.
            returnValue = joinPoint.proceed(new Object[] { start, length, sortBy, isAscending });
        } catch (Throwable t) {
            _start.set(null);
            _length.set(null);
            _sortBy.set(null);
            _isAscending.set(null);
            _count.set(null);
            throw t;
        }
        // set the count via reflection
        try {
            // Derives the setter name from countBeanPropertyName, e.g. "total" becomes "setTotal".
            // An empty name fails at setCharAt and is only logged.
            StringBuilder methodName = new StringBuilder(pageSource.countBeanPropertyName());
            methodName.setCharAt(0, Character.toUpperCase(methodName.charAt(0)));
            methodName.insert(0, "set");
            // The setter is looked up only when a paged query stored a count, and it must take a
            // primitive int.
            if (_count.get() != null) {
                Method method = returnValue.getClass().getMethod(methodName.toString(), new Class<?>[] { int.class });
                method.invoke(returnValue, _count.get());
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        // Clearing here keeps a pooled thread from carrying this request into a later, unrelated
        // query.
        _start.set(null);
        _length.set(null);
        _sortBy.set(null);
        _isAscending.set(null);
        _count.set(null);
        return returnValue;
    }

    /**
     * The !within clause excludes the count query created below, which would otherwise be advised
     * again because it runs in the same control flow.
     */
    @Around("!within(PagingAspect) && pageableQueryCreation(entityManager, queryString) && cflow(pagingTargetCall(pageTarget))")
    public Query queryCreationAround(ProceedingJoinPoint joinPoint, PageTarget pageTarget, EntityManager entityManager, String queryString) throws Throwable {
        // Without a complete paging request on this thread, the query is created unchanged.
        if ((_start.get() == null) || (_length.get() == null) || (_sortBy.get() == null) || (_isAscending.get() == null)) {
            return (Query) joinPoint.proceed(new Object[] { entityManager, queryString });
        }
        // append the order by clause
        if (!isPropertyPath(_sortBy.get())) {
            throw new IllegalArgumentException("Invalid sort property: " + _sortBy.get());
        }
        StringBuilder pagingQueryString = new StringBuilder(queryString);
        // E.g. entityName "a", sortBy "title" and ascending give "... ORDER BY a.title ASC".
        pagingQueryString.append(" ORDER BY ").append(pageTarget.entityName()).append('.').append(_sortBy.get()).append(' ');
        if (_isAscending.get()) {
            pagingQueryString.append("ASC");
        }
        else {
            pagingQueryString.append("DESC");
        }
        // create the ordered query and restrict it to the requested page
        Query ql = (Query) joinPoint.proceed(new Object[] { entityManager, pagingQueryString.toString() });
        ql.setFirstResult(_start.get());
        ql.setMaxResults(_length.get());
        // build the counting query
        StringBuilder countQueryString = new StringBuilder();
        // Counts the entities matched by the original unsorted query through an IN subquery, e.g.
        // "select count(a) from Article a where a in (<original query>)".
        countQueryString.append("select count(").append(pageTarget.entityName()).append(") from ").append(pageTarget.entityClass())
                .append(' ').append(pageTarget.entityName()).append(" where ").append(pageTarget.entityName()).append(" in (")
                .append(queryString).append(')');
        Query countQuery = entityManager.createQuery(countQueryString.toString());
        // JPA returns the count as a Long; it is narrowed to int to fit the int setter.
        _count.set(((Long) countQuery.getSingleResult()).intValue());
        return ql;
    }

    /**
     * Accepts paths such as "author.name" and rejects empty text, characters outside Java
     * identifiers, and empty segments like "a..b". The -1 split limit keeps trailing empty
     * segments, so "name." fails too.
     */
    private static boolean isPropertyPath(String path) {
        for (String part : path.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
