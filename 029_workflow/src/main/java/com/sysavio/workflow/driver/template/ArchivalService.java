package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Service that creates an {@link IArchivalStrategy} strategy and schedules it
 * to run at regular intervals.
 */
public class ArchivalService implements IArchivalService {

	/** Scheduler service reference. */
	private ISchedulerService<Void> scheduler;
	
	/** Service name. */
	private static final String SERVICE_NAME = "template-version";

	/** Number of milliseconds in one minute. */
	private static final long ONE_MINUTE_MILLIS = 60 * 1000;

	/** Number of milliseconds in one hour. */
	private static final long ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;

	/** Number of milliseconds in one day. */
	private static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

	/** Period of the service runs. */
	private long period;

	/** Delay before the service first run. */
	private long delay;

	/** Number of completed runs. */
	private long runs;

	/** Logger. */
	private static final Logger logger = 
		Logger.getLogger(ArchivalService.class);
	
	/** 
	 * Constructor, loads service parameters and computes the delay and
	 * period of the scheduled runs.
	 * 
	 * @param scheduler reference to the service scheduler
	 */
	public ArchivalService(final ISchedulerService<Void> scheduler) {
		this.scheduler = scheduler;
		
		// preload settings
		String pkg = getClass().getPackage().getName();
		ResourceBundle settings = ResourceBundle.getBundle(pkg + ".service");
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		String timeofday = settings.getString("version.service.timeofday");
		
		// calculate delay between current time and the first run
		try {
			// Both times are parsed with the same HH:mm:ss pattern, so they fall on the same
			// reference day and their difference is the time until the next run. For example,
			// 02:00:00 at 23:30:00 gives -21.5 hours, which becomes 2.5 hours.
			long first = df.parse(timeofday).getTime();
			long now = df.parse(df.format(new Date())).getTime();
			delay = first - now;
			if (delay < 0) {
				// make sure it launches in the future rather than in the past
				delay += ONE_DAY_MILLIS;
			}
			logger.debug((first / ONE_MINUTE_MILLIS) + ", " + 
					(now / ONE_MINUTE_MILLIS));
		} catch (ParseException pe) {
			// An unparsable time of day makes the first run start immediately.
			delay = 0;
		}
		
		// calculate period
		try {
			// The period is configured in minutes, so "720" gives 12 hours. A missing or
			// non-numeric value falls back to one day.
			period = Long.parseLong(settings.getString(
					"version.service.period")) * ONE_MINUTE_MILLIS;
		} catch (Exception e) {
			period = ONE_DAY_MILLIS;
		}
		// Integer division: a 90 minute period is logged as 1 hour.
		logger.info("Starting at " + timeofday + ", period = " + 
				period / ONE_HOUR_MILLIS + " hours");
	}

	/** {@inheritDoc} */
	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	/** {@inheritDoc} */
	public void start() {
		scheduler.schedule(new Runnable() {
			public void run() {
				// Services are looked up on every run, and each run uses a new strategy instance.
				ServiceRegistry registry = ServiceRegistry.getDefault();
				ITemplateLoaderService loader = (ITemplateLoaderService)
				registry.lookup(ITemplateLoaderService.class);
				IProcessSearchService search = (IProcessSearchService)
				registry.lookup(IProcessSearchService.class);
				IArchivalStrategy strategy = 
						new VersionBasedArchivalStrategy(loader, search);
				strategy.archive();
				// Counted only when archiving returns without throwing.
				runs++;
			}
		}, delay, period);
	}

	/** {@inheritDoc} */
	public void stop() {
	}

	/** {@inheritDoc} */
	public void run(WorkflowTemplate template) {
		// Archives only this template's older versions, not those of all latest templates.
		ServiceRegistry registry = ServiceRegistry.getDefault();
		ITemplateLoaderService loader = (ITemplateLoaderService)
			registry.lookup(ITemplateLoaderService.class);
		IProcessSearchService search = (IProcessSearchService)
			registry.lookup(IProcessSearchService.class);
		IArchivalStrategy strategy = 
				new VersionBasedArchivalStrategy(loader, search);
		strategy.archive(template);
		
	}

}
