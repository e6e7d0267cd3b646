/*
 * Schedules the archival of older template versions. start starts the scheduler and queues a
 * periodic job that runs the version-based strategy over every latest template. run(template)
 * queues a single job for one template, which the loader's save uses after each commit. The
 * constructor takes the first-run delay and the period from the package's service bundle, and each
 * job looks up the loader and search services from the registry when it runs.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ISchedulerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.Scheduler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ArchivalService implements IArchivalService {
	private ISchedulerService<Void> scheduler = new Scheduler<Void>("Version Service", 1, 1);
	private static final String SERVICE_NAME = "Version Service";
	private static final long ONE_MINUTE_MILLIS = 60L * 1000;
	private static final long ONE_HOUR_MILLIS = 60L * ONE_MINUTE_MILLIS;
	private static final long ONE_DAY_MILLIS = 24L * ONE_HOUR_MILLIS;
	private long period;
	private long delay;
	private long runs;
	
	private static final Logger logger = Logger.getLogger(ArchivalService.class);
	
	public ArchivalService() {
		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".service");
		
		DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		// This is read outside the try, so a missing key makes getString throw and the constructor
		// fail; only a bad time format falls back to a zero delay.
		String timeofday = bundle.getString("version.service.timeofday");
		
		try {
			// Both times are parsed with only HH:mm:ss, so they share one epoch day; for timeofday
			// 02:00:00 at 23:30:00 the difference is -21.5 hours, and adding a day gives a 2.5
			// hour delay.
			long time = formatter.parse(timeofday).getTime();
			long now = formatter.parse(formatter.format(new Date())).getTime();
			
			delay = time - now;
			if (delay < 0) {
				delay += ONE_DAY_MILLIS;
			}
			logger.debug ((time / ONE_MINUTE_MILLIS) + ", " + (now / ONE_MINUTE_MILLIS));
		} catch (ParseException e) {
			// set to 0
			delay = 0;
		}
		
		// get parameters
		try {
			// The bundle gives minutes, so 720 becomes 43,200,000 ms; a missing or non-numeric
			// value yields one day. The log below divides to whole hours, so 90 minutes shows as
			// 1.
			period = Long.parseLong(bundle.getString("version.service.period")) * ONE_MINUTE_MILLIS;
		} catch (Exception e) {
			period = ONE_DAY_MILLIS;
		}
	
		logger.info("Starting at " + timeofday + ", period = " + (period / ONE_HOUR_MILLIS) + " hours");
	}

	public String getServiceName() {
		return SERVICE_NAME;
	}

	public void start() {
		scheduler.start();
		// schedule the periodic runs
		run();
	}

	public void stop() {
		scheduler.stop();
	}
	
	public void run() {
		runs++;
		scheduler.schedule(new Runnable() {
			public void run() {
				ServiceRegistry registry = ServiceRegistry.getDefault();
				ITemplateLoaderService loader = registry.lookup(ITemplateLoaderService.class);
				IProcessSearchService search = registry.lookup(IProcessSearchService.class);
				new VersionBasedArchivalStrategy(loader, search).archive();
			}
		}, delay, period);
	}
	
	public void run(final WorkflowTemplate template) {
		scheduler.schedule(new Callable<Void>() {
			public Void call() throws Exception {
				ServiceRegistry registry = ServiceRegistry.getDefault();
				ITemplateLoaderService loader = registry.lookup(ITemplateLoaderService.class);
				IProcessSearchService search = registry.lookup(IProcessSearchService.class);
				new VersionBasedArchivalStrategy(loader, search).archive(template);
				return null;
			}
		});
	}

}
