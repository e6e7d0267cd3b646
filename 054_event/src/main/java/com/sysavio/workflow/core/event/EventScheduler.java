/*
 * Runs workflow event tasks on scheduled thread pools with no delay. Without an assigner, one
 * shared pool of threadSize threads takes every event. With an assigner, threadSize single-thread
 * pools are built, and the assigner picks a pool for each event; an out-of-range pick falls back
 * to a random pool. Threads are daemons named after the scheduler's name. count and getActiveCount
 * add up the figures of every pool, and shutdown stops each pool.
 */
package com.sysavio.workflow.core.event;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 事务调度编排器
 * 将事务提交到 <code>{@link ScheduledThreadPoolExecutor}</code> 中执行
 */
public class EventScheduler {
    private String name;
    
    /**
     * Holds one pool when there is no assigner, otherwise threadSize pools of one thread each, so
     * events sent to the same index run one after another.
     */
    private ScheduledThreadPoolExecutor[] executors = null;
    private IWorkerThreadAssigner assigner;

    /**
     * 打印事务所用的 <code>{@link Logger}</code> 对象
     */
    private final static Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(EventScheduler.class));

    /**
     * 随机数生成类
     */
    private Random random = new SecureRandom();

    /**
     * 用固定的线程数构造事务调度器
     * @param threadSize 事务调度器大小
     */
    public EventScheduler(String name, int threadSize) {
        this(name, threadSize, null);
    }

    /**
     * 用固定的线程数构造事务调度器，并允许用户自己定义线程选择的方式
     * @param threadSize 事务调度器大小
     */
    public EventScheduler(String name, int threadSize, IWorkerThreadAssigner assigner) {
        this.name = name;
        this.assigner = assigner;
        if(assigner == null) {
            this.executors = new ScheduledThreadPoolExecutor[]{new ScheduledThreadPoolExecutor(threadSize, new NamedThreadFactory())};
        }else {
            this.executors = new ScheduledThreadPoolExecutor[threadSize];
            for(int i = 0; i < executors.length; i++) {
                // Numbering starts at i+1 so the factory index is positive; an index of 0 would
                // fall back to the shared counter in getThreadNumber.
                this.executors[i] = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(i+1));
            }
        }
    }

    /**
     * 把事务提交到线程池
     * @param command 事务
     */
    public void schedule(WorkflowEvent event, Runnable command) {
        ScheduledThreadPoolExecutor executor = selectExecutor(event);
        // A zero delay queues the task to run as soon as a thread of the chosen pool is free.
        executor.schedule(command, 0, TimeUnit.MILLISECONDS);
    }
    
    /**
     * 根据用户设置决定的或者随机的方式找到对应的线程池
     */
    private ScheduledThreadPoolExecutor selectExecutor(WorkflowEvent event) {
        if(assigner == null) {
            return executors[0];
        }
        //如果用户定义了线程选择的方式，则根据用户设置选择线程池
        int index = assigner.assign(executors.length, event);
        //如果用户给出的线程索引越界，则返回随机index
        if(index < 0 || index > executors.length - 1) {
            int invalidIndex = index;
            index = random.nextInt(executors.length);
            LOGGER.warn("Assigner assigned a invalid event thread #"+(invalidIndex+1)+" to event:"+event.toString() +", use the random event thread #"+(index+1));
        }
        return executors[index];
    }

    /**
     * 线程池线程名字
     */
    private class NamedThreadFactory implements ThreadFactory {
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        private int index;
        final AtomicInteger threadNumber = new AtomicInteger(0);

        /**
         * index为线程索引
         * @param index
         */
        public NamedThreadFactory(int index) {
            this.index = index;
        }
        
        public NamedThreadFactory() {
            index = -1;
        }

        private int getThreadNumber() {
            // A per-pool factory always returns its fixed index, so a replacement thread keeps the
            // same name; the shared factory numbers its threads 1, 2, 3 and so on.
            return index > 0 ? index : threadNumber.incrementAndGet();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = defaultFactory.newThread(r);
            thread.setName("event-bus-" + EventNameUtils.getEventSimpleName(name) + "-"
                    + getThreadNumber());
            // Daemon threads do not keep the JVM alive once other threads end.
            thread.setDaemon(true);
            return thread;
        }
    }

    public long count() {
        long count = 0;
        for(ScheduledThreadPoolExecutor executor : executors) {
            // Adds only tasks still waiting in each queue, not tasks already running.
            count += executor.getQueue().size();
        }
        return count;
    }

    public void shutdown() {
    	for(ScheduledThreadPoolExecutor executor : executors) {
    		executor.shutdown();
    	}
    }

	public int getActiveCount() {
		int count = 0;
		for(ScheduledThreadPoolExecutor executor : executors) {
			count += executor.getActiveCount();
		}
		return count;
	}
}
