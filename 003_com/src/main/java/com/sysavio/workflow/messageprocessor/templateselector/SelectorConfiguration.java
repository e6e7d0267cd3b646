/*
 * Looks up the process definition ID mapped to a selection key, opening a Hibernate session for
 * each call. A missing mapping or any Hibernate failure becomes a TemplateSelectionException, and
 * the session is closed on every path once it is open.
 */
package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.messageprocessor.templateselector.hibernate.Selector;

import org.hibernate.HibernateException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;

public class SelectorConfiguration
{
    public static long getMappedProcessDefinitionID(String selectionKey)
	throws TemplateSelectionException
    {		
		// The session is opened before the try, so if opening fails the exception propagates
		// unwrapped and the finally block never runs with no session.
		Session session = getSession();
		try
		{			
	    	Selector s = (Selector)session.load(Selector.class, selectionKey);
	    	if (s == null)
			{
				throw new TemplateSelectionException("No template mapping found " +
							    "for selection key: " + selectionKey);
			}
			// Hibernate's load can return an uninitialised proxy, so a key with no row may first
			// surface here as ObjectNotFoundException, which is still inside the try.
			return s.getProcessDefinitionID();
		}
		catch (ObjectNotFoundException onfe)
		{
			throw new TemplateSelectionException("No template mapping found " +
						    "for selection key: " + selectionKey, onfe);
		}
		catch (HibernateException he)
		{
			throw new TemplateSelectionException("Exception while trying to get template mapping for selection key: " + selectionKey + "from database", he);
		}
		finally
		{
			// Closing in finally releases the session whether the lookup returns or throws.
			closeSession(session);
		}
    }

    private static Session getSession()
	{
		Session session = HibernateContext.getContext().openSession();
		return session;
    } 

    private static void closeSession(Session session)
	{ 
		session.close();  	
    } 
}
