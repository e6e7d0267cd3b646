/*
 * Holds shared id generators in static fields: one timestamp-based IEntityIdGenerator that callers
 * may replace, and four database-sequence generators for processes, templates, tokens and task
 * instances. setSessionFactory must run before any sequence generator queries an id, since that is
 * how they get their session factory. The create methods return the same instances on each call.
 */
package com.sysavio.workflow.driver.internal;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;

/**
 * Provides factory methods to produce ID generation strategies.
 *
 */
public class IdGeneratorFactory
{
    private static IEntityIdGenerator generator = new IdGeneratorTimerImpl();
    private static DBSequenceIdentityGenerator processSequenceIdGenerator = new ProcessSequenceIdGenerator();
    private static DBSequenceIdentityGenerator templateSequenceIdGenerator = new TemplateSequenceIdGenerator();
    private static DBSequenceIdentityGenerator customTokenSequenceIdGenerator = new CustomTokenSequenceIdGenerator();
    private static DBSequenceIdentityGenerator taskInstanceIdGenerator = new TaskInstanceSequenceIdGenerator();
    /**
     * setSessionFactory reaches only the generators listed here, so a sequence generator left out
     * would have no session factory.
     */
    private static List<DBSequenceIdentityGenerator> binds = new ArrayList<DBSequenceIdentityGenerator>();
    
    static{
    	binds.add(processSequenceIdGenerator);
    	
    	binds.add(templateSequenceIdGenerator);
    	binds.add(customTokenSequenceIdGenerator);
    	binds.add(taskInstanceIdGenerator);
    }

    public static IEntityIdGenerator create()
    {
        return generator;
    }
    public static void registerGenerator(IEntityIdGenerator generator){
        // Affects later create() calls only; callers already holding the previous generator keep
        // using it.
        IdGeneratorFactory.generator = generator;
    }
    public static ISequenceIdGenerator createProcessIdGenerator() {
    	return (ISequenceIdGenerator) processSequenceIdGenerator;
	}
    
    public static void setSessionFactory(SessionFactory factory){
    	for(DBSequenceIdentityGenerator generatory : binds){
    		generatory.setSessionFactory(factory);
    	}
    }

	public static ISequenceIdGenerator createTemplateIdGenerator() {
		return (ISequenceIdGenerator) templateSequenceIdGenerator;
	}
	
	public static CustomTokenSequenceIdGenerator createCustomTokenIdGenerator() {
		return (CustomTokenSequenceIdGenerator) customTokenSequenceIdGenerator;
	}
	
	public static ISequenceIdGenerator createTaskInstanceIdGenerator() {
	    return (ISequenceIdGenerator) taskInstanceIdGenerator;
	}
}
