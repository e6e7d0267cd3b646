// Stand-in for com.mediakind.neptune.common.log.TitleWoContextLogger (MediaKind Neptune common library, not on any
// registry): a log4j 1.2 Logger that wraps another Logger and logs through it, each message prefixed with the
// title / work-order context of the current thread (TitleWorkOrderContextHolder). The caller's class and line stay
// in the log because the wrapped logger is told this class is the logging facade.
package com.mediakind.neptune.common.log;

import com.mediakind.neptune.common.http.TitleWorkOrderContextHolder;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

public class TitleWoContextLogger extends Logger {

    private static final String FQCN = TitleWoContextLogger.class.getName();

    private final Logger delegate;

    public TitleWoContextLogger(Logger delegate) {
        super(delegate.getName());
        this.delegate = delegate;
        // The getters that log4j declares final read these fields.
        this.repository = delegate.getLoggerRepository();
        this.parent = delegate.getParent();
        this.level = delegate.getLevel();
    }

    /** The wrapped logger. */
    public Logger getDelegate() {
        return delegate;
    }

    /** The message with the current thread's context in front; the message itself when there is no context. */
    protected Object withContext(Object message) {
        String prefix = TitleWorkOrderContextHolder.getTitleWorkOrderContext().toLogPrefix();
        return prefix.isEmpty() ? message : prefix + message;
    }

    private void logAt(Priority level, Object message, Throwable t) {
        if (delegate.isEnabledFor(level)) {
            delegate.log(FQCN, level, withContext(message), t);
        }
    }

    @Override
    public void trace(Object message) {
        logAt(Level.TRACE, message, null);
    }

    @Override
    public void trace(Object message, Throwable t) {
        logAt(Level.TRACE, message, t);
    }

    @Override
    public void debug(Object message) {
        logAt(Level.DEBUG, message, null);
    }

    @Override
    public void debug(Object message, Throwable t) {
        logAt(Level.DEBUG, message, t);
    }

    @Override
    public void info(Object message) {
        logAt(Level.INFO, message, null);
    }

    @Override
    public void info(Object message, Throwable t) {
        logAt(Level.INFO, message, t);
    }

    @Override
    public void warn(Object message) {
        logAt(Level.WARN, message, null);
    }

    @Override
    public void warn(Object message, Throwable t) {
        logAt(Level.WARN, message, t);
    }

    @Override
    public void error(Object message) {
        logAt(Level.ERROR, message, null);
    }

    @Override
    public void error(Object message, Throwable t) {
        logAt(Level.ERROR, message, t);
    }

    @Override
    public void fatal(Object message) {
        logAt(Level.FATAL, message, null);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        logAt(Level.FATAL, message, t);
    }

    @Override
    public void log(Priority priority, Object message) {
        logAt(priority, message, null);
    }

    @Override
    public void log(Priority priority, Object message, Throwable t) {
        logAt(priority, message, t);
    }

    @Override
    public void log(String callerFQCN, Priority level, Object message, Throwable t) {
        if (delegate.isEnabledFor(level)) {
            delegate.log(callerFQCN, level, withContext(message), t);
        }
    }

    @Override
    public void assertLog(boolean assertion, String msg) {
        if (!assertion) {
            logAt(Level.ERROR, msg, null);
        }
    }

    @Override
    public void l7dlog(Priority priority, String key, Throwable t) {
        if (delegate.isEnabledFor(priority)) {
            String msg = getResourceBundleString(key);
            logAt(priority, msg == null ? key : msg, t);
        }
    }

    @Override
    public void l7dlog(Priority priority, String key, Object[] params, Throwable t) {
        if (delegate.isEnabledFor(priority)) {
            String pattern = getResourceBundleString(key);
            String msg = pattern == null ? key : java.text.MessageFormat.format(pattern, params);
            logAt(priority, msg, t);
        }
    }

    @Override
    protected void forcedLog(String fqcn, Priority level, Object message, Throwable t) {
        delegate.callAppenders(new LoggingEvent(fqcn, delegate, level, withContext(message), t));
    }

    @Override
    public void callAppenders(LoggingEvent event) {
        delegate.callAppenders(event);
    }

    @Override
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isEnabledFor(Priority level) {
        return delegate.isEnabledFor(level);
    }

    @Override
    public Level getEffectiveLevel() {
        return delegate.getEffectiveLevel();
    }

    @Override
    public Priority getChainedPriority() {
        return delegate.getEffectiveLevel();
    }

    @Override
    public void setLevel(Level level) {
        delegate.setLevel(level);
        this.level = level;
    }

    @Override
    public void setPriority(Priority priority) {
        setLevel((Level) priority);
    }



    @Override
    public LoggerRepository getLoggerRepository() {
        return delegate.getLoggerRepository();
    }

    @Override
    public LoggerRepository getHierarchy() {
        return delegate.getLoggerRepository();
    }


    @Override
    public boolean getAdditivity() {
        return delegate.getAdditivity();
    }

    @Override
    public void setAdditivity(boolean additive) {
        delegate.setAdditivity(additive);
    }

    @Override
    public void addAppender(Appender appender) {
        delegate.addAppender(appender);
    }

    @Override
    public Enumeration getAllAppenders() {
        return delegate.getAllAppenders();
    }

    @Override
    public Appender getAppender(String name) {
        return delegate.getAppender(name);
    }

    @Override
    public boolean isAttached(Appender appender) {
        return delegate.isAttached(appender);
    }

    @Override
    public void removeAllAppenders() {
        delegate.removeAllAppenders();
    }

    @Override
    public void removeAppender(Appender appender) {
        delegate.removeAppender(appender);
    }

    @Override
    public void removeAppender(String name) {
        delegate.removeAppender(name);
    }

    @Override
    public ResourceBundle getResourceBundle() {
        return delegate.getResourceBundle();
    }

    @Override
    public void setResourceBundle(ResourceBundle bundle) {
        delegate.setResourceBundle(bundle);
    }
}
