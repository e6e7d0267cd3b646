package com.sysavio.neptune.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Looks up the services of the realm (EJB local views) by their JNDI names, for classes the
 * container does not inject.
 */
public class InjectionUtil
{
	private static final Logger logger = Logger.getLogger(InjectionUtil.class);

	private InjectionUtil()
	{
	}

	/**
	 * Looks up the instance bound at the JNDI name.
	 *
	 * @param jndiName the JNDI name, such as "cms/UserManager/local".
	 * @param type the type the instance must have.
	 * @return the instance.
	 * @throws IllegalStateException if nothing of the type is bound at the name.
	 */
	public static <T> T injectInstance(String jndiName, Class<T> type)
	{
		InitialContext context = null;
		try
		{
			context = new InitialContext();
			Object instance = context.lookup(jndiName);
			if (!type.isInstance(instance))
			{
				throw new IllegalStateException("The object bound at " + jndiName + " is not a " + type.getName());
			}
			return type.cast(instance);
		}
		catch (NamingException ex)
		{
			throw new IllegalStateException("Failed to look up " + jndiName, ex);
		}
		finally
		{
			if (context != null)
			{
				try
				{
					context.close();
				}
				catch (NamingException ex)
				{
					logger.warn("Failure closing the naming context.", ex);
				}
			}
		}
	}
}
