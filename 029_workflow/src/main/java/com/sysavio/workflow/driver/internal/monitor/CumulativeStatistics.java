/*
 * Counts process lifecycle transitions for root tokens only. One set of counters is cumulative per
 * status; another holds per-minute counts for completed, failed and cancelled processes. The
 * constructor registers the instance with ScheduledMetricLogWriter; write reports the per-minute
 * counters and then resets them. recalculateCreateRate turns the growth of the created counter
 * since its last call into an exponentially smoothed rate per second.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CumulativeStatistics implements  IProcessMonitor, IProcessCounter, IMetricUnit {

	/**
	 * Has an entry for every ProcessStatus value, filled in the constructor, so lookups here are
	 * never null.
	 */
	private Map< ProcessStatus,AtomicInteger> counters;
	
	/**
	 * Holds entries only for COMPLETED, ERROR and CANCELLED, and resetCounter replaces them.
	 */
	private Map< ProcessStatus,AtomicInteger> countersPerMinute;
 
	private AtomicInteger restarted = new AtomicInteger(0); 

	/**
	 * Per-second value; the per-minute getter multiplies it by 60.
	 */
	private double maxCreateRate;
	
	private double createRate;
	
	/**
	 * Smoothed rate from the previous recalculation; it feeds the next one.
	 */
	private double createRate0;
	
	/**
	 * Created count at the previous recalculation.
	 */
	private AtomicInteger created0 = new AtomicInteger(0);
	
	/**
	 * Weight of the newest sample in the smoothing: 1 uses only the latest period, 0 keeps the old
	 * rate.
	 */
	private double factor;
	
	/**
	 * Treated as milliseconds, since recalculateCreateRate scales the count by 1000 over it.
	 */
	private Long period;
	
	public CumulativeStatistics(double maxCreateRate, double factor, Long period) {
		
		this.factor = factor;
		this.maxCreateRate = maxCreateRate;
		this.period = period;
		this.counters = new EnumMap< ProcessStatus,AtomicInteger>(ProcessStatus.class);
		this.countersPerMinute = new EnumMap< ProcessStatus,AtomicInteger>(ProcessStatus.class);
		for (ProcessStatus status : ProcessStatus.values()) {
			this.counters.put(status, new AtomicInteger());
		}
		
		countersPerMinute.put(ProcessStatus.COMPLETED, new AtomicInteger());
		countersPerMinute.put(ProcessStatus.ERROR, new AtomicInteger());
		countersPerMinute.put(ProcessStatus.CANCELLED, new AtomicInteger());
		
		resetCounter();	
		// Registers this instance before the constructor returns.
		ScheduledMetricLogWriter.getInstance().addMetricUnit(this, true);
	}
	
	/**
	 * Synchronized with write and incrementMinuteCounter, so an increment cannot land on a counter
	 * that is being swapped out.
	 */
	public synchronized void resetCounter(){
		countersPerMinute.clear();
		countersPerMinute.put(ProcessStatus.COMPLETED, new AtomicInteger());
		countersPerMinute.put(ProcessStatus.ERROR, new AtomicInteger());
		countersPerMinute.put(ProcessStatus.CANCELLED, new AtomicInteger());
	}

	@Override
	public int getCancelled() {
		return this.counters.get(ProcessStatus.CANCELLED).get();
	}


	@Override
	public double getCreateRate() {
		return this.createRate;
	}
	
	@Override
	public int getCreateRatePerMinute(){
		// Truncates; a rate of 0.5 per second gives 30.
		return (int)(createRate * 60);  // per minute
	}

	@Override
	public int getCreated() {
		return this.counters.get(ProcessStatus.CREATED).get();
	}

	@Override
	public double getMaxCreateRate() {
		return this.maxCreateRate;
	}

	@Override
	public void setMaxCreateRate(double rate) {
		this.maxCreateRate = rate;
	}
	
	@Override
	public int getMaxCreateRatePerMinute(){
		return (int)(maxCreateRate * 60);  // per minute
	}

	@Override
	public int getPaused() {
		return this.counters.get(ProcessStatus.PAUSED).get();
	}

	@Override
	public int getRestarted() {
		return this.restarted.get();
	}

	@Override
	public int getQueued() {
		return this.counters.get(ProcessStatus.QUEUED).get();
	}

	@Override
	public int getCompleted() {
		return this.counters.get(ProcessStatus.COMPLETED).get();
	}

	@Override
	public int getFailed() {
		return this.counters.get(ProcessStatus.ERROR).get();
	}

	@Override
	public int getBranched() {
		return this.counters.get(ProcessStatus.BRANCHED).get();
	}

	@Override
	public int getArchived() {
		return this.counters.get(ProcessStatus.ARCHIVED).get();
	}

	@Override
	public int getRunning() {
		return this.counters.get(ProcessStatus.RUNNING).get();
	}

	@Override
	public void created(CustomToken token) {
		// Only root tokens are counted; the other transition methods follow the same rule.
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.CREATED);
		}

	}

	@Override
	public void started(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.RUNNING);
		}

	}

	@Override
	public void paused(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.PAUSED);
		}

	}

	@Override
	public void cancelled(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.CANCELLED);
			this.incrementMinuteCounter(ProcessStatus.CANCELLED);
		}

	}

	/**
	 * Resume, dequeue and delete events are not counted.
	 */
	@Override
	public void resumed(CustomToken token) {}

	@Override
	public void enqueued(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.QUEUED);
		}

	}

	@Override
	public void dequeued(CustomToken token) {}

	@Override
	public void completed(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.COMPLETED);
			this.incrementMinuteCounter(ProcessStatus.COMPLETED);
		}

	}

	@Override
	public void failed(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.ERROR);
			this.incrementMinuteCounter(ProcessStatus.ERROR);
		}
	}

	@Override
	public void branched(CustomToken token) {
		if (token.isRoot()) {
			this.incrementCounter(ProcessStatus.BRANCHED);
		}

	}

	@Override
	public void restarted() {
		this.restarted.incrementAndGet();
	}

	@Override
	public void deleted(CustomToken token) {
	}

	@Override
	public void recalculateCreateRate() {
		 
		// Example: created0 = 100, created = 130, period = 10000, factor = 0.5, previous rate 2.0;
		// deltaN = 30, delta = 3.0, rate = 0.5 * 3.0 + 0.5 * 2.0 = 2.5. Results of 0.0001 or less
		// become 0.
		double deltaN =  this.getCreated() - this.created0.doubleValue();
		double delta = deltaN * 1000 / this.period.doubleValue();
		double rate = this.factor * delta  + (1 - this.factor) * this.createRate0;
		this.createRate  = rate > 0.0001 ? rate : 0;
		this.createRate0 = this.createRate;  
		// Reads the created counter again, so a creation between this read and the first one is
		// not counted in the next delta.
		this.created0.set(this.getCreated());
	}
	 
	/**
	 * Atomic increment, with no lock needed on the cumulative map.
	 */
	protected void incrementCounter(ProcessStatus status) {
		this.counters.get(status).incrementAndGet();
	}
	
	protected synchronized void incrementMinuteCounter(ProcessStatus status) {
		this.countersPerMinute.get(status).incrementAndGet();
	}

	@Override
	public boolean onlyWriteInMasterNode(){
		// Returning false lets every node write these metrics.
		return false;
	}
	
	@Override
	public synchronized void write(MetricLogger logWriter) {
		// Concatenation uses the AtomicInteger's toString, which is its current count.
		logWriter.writeLog(ProcessStatus.COMPLETED.toString().toLowerCase(), "" + countersPerMinute.get(ProcessStatus.COMPLETED));  
		logWriter.writeLog(ProcessStatus.ERROR.toString().toLowerCase(), "" + countersPerMinute.get(ProcessStatus.ERROR)); 
		logWriter.writeLog(ProcessStatus.CANCELLED.toString().toLowerCase(), "" + countersPerMinute.get(ProcessStatus.CANCELLED)); 
		// Resets inside the same synchronized call, so no count is lost or written twice.
		resetCounter();	
	}

	@Override
	public String getMetricName() {
		return "process_status";
	}
	 

}
