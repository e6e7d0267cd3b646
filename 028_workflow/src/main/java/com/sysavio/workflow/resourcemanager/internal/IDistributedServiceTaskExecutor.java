/*
 * Declares ways to run a Callable and get back either one result or, in the multi variants, a
 * collection of results. The data-operation variants declare DataOperationException, and overloads
 * that take permitted exception classes declare Exception instead. wrapError builds a
 * RuntimeException from a failure message and a cause, so a caller can throw it unchecked.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.resourcemanager.DataOperationException;

import java.util.Collection;
import java.util.concurrent.Callable;

public interface IDistributedServiceTaskExecutor extends IResourceManagementService{

	<R> R runTask(Callable<R> callable, String failureMessage);
	<R> R runTask(Callable<R> callable, String failureMessage, Class<? extends Exception>... permittedErrors) throws Exception;
	<R> R runDataOperationTask(Callable<R> callable, String failureMessage) throws DataOperationException;
	<R> R runDataOperationTask(Callable<R> callable, String failureMessage, Class<? extends Exception>... permittedErrors) throws Exception;
	<R> Collection<R> runMultiTask(Callable<R> callable, String failureMessage);
	<R> Collection<R> runMultiTask(Callable<R> callable, String failureMessage, Class<? extends Exception> ... permittedErrors) throws Exception;
	<R> Collection<R> runDataOperationMultiTask(Callable<R> callable, String failureMessage) throws DataOperationException;
	<R> Collection<R> runDataOperationMultiTask(Callable<R> callable, String failureMessage, Class<? extends Exception>... permittedErrors) throws Exception;
	RuntimeException wrapError(String failureMessage, Throwable error);
}
