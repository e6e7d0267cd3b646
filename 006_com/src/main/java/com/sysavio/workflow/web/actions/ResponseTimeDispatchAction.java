/*
 * Fills a Struts form with the request types that have the highest exponentially weighted moving
 * average response times, ten at most. On the cluster master the samples are gathered by running
 * MetricSampleCallable in the request thread; on other nodes the same callable is scheduled on the
 * "timing-monitor" scheduler service and awaited. Samples whose name has no display name in
 * RequestURLMap are skipped, and the rest are sorted slowest first before being cut to the limit.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.MetricSampleCallable;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.web.formbeans.ResponseTimeForm;
import com.sysavio.workflow.web.metrics.ResponseStats;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.management.JMException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResponseTimeDispatchAction extends BaseDispatchAction {
	/**
	 * Upper limit on the number of rows put into the form.
	 */
	private final static int MAX_SIZE = 10;
	private static final Logger logger = Logger.getLogger( ResponseTimeDispatchAction.class );
	
	public ResponseTimeDispatchAction()
	{
		super();
	}
	
	public ActionForward getResponseTimes( ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		ResponseTimeForm form = (ResponseTimeForm)actionForm;
		List<ISample> samples = null;
		ArrayList<ResponseStats> list = new ArrayList<ResponseStats>();
		
		try
		{
			if( Cluster.isMaster() )
			{
				MetricSampleCallable callable = new MetricSampleCallable();
				samples = callable.call();
			}
			else
				samples = getSamples();
			
			for( ISample sample : samples )
			{
				String displayName = RequestURLMap.getName( sample.getName() );
				
				if( displayName == null )
					continue;
				
				// The average is truncated toward zero, so an EWMA of 12.9 is stored as 12.
				long lEWMA = Double.valueOf( sample.getEWMA() ).longValue();
				list.add( new ResponseStats( sample.getName(), displayName, sample.getCount(), lEWMA ) );
			}
		} // End of try...
		catch( JMException jme )
		{
			// A JMException is only logged; stats added before it are still sorted and shown.
			logger.warn( jme );
		} // End of catch...
		
		Collections.sort( list, new Comparator<ResponseStats>() 
		{	
			public int compare( ResponseStats r1, ResponseStats r2 )
			{
				// Arguments are reversed, giving descending order by moving average so the slowest
				// requests come first.
				return r2.getMovingAverage().compareTo( r1.getMovingAverage() );
			} // End of compare for Comparator...
		}	
		);
		
		// With 25 stats the form receives the first 10; with 4 it receives all 4, as a subList
		// view over the sorted list.
		int last = ( list.size() < MAX_SIZE ) ? list.size() : MAX_SIZE;
		form.setResponseStats( list.subList( 0, last ) );
		
	 	return mapping.findForward( "forward" );
	}
	
	
	private ArrayList<ISample> getSamples() throws InterruptedException, ExecutionException
	{
		ISchedulerService<ArrayList<ISample>> executor = 
			(ISchedulerService<ArrayList<ISample>>)ServiceRegistry.getDefault().lookup( "timing-monitor" );
		
		MetricSampleCallable callable = new MetricSampleCallable();
		Future<ArrayList<ISample>> future = executor.schedule( callable );
		// Blocks until the scheduled callable finishes; a failure inside it surfaces as an
		// ExecutionException thrown to the caller.
		return future.get();
	}
}
