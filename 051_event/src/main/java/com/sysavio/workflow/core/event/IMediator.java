package com.sysavio.workflow.core.event;

/**
 * 事件总线，用于事件的分发
 *
 */
public interface IMediator {

	void register(IColleague colleague);

	void unregister(IColleague colleague);

	/**
	 * Delivers to every registered colleague on the calling thread before returning.
	 */
	void send(WorkflowEvent event);

	void sendAsync(WorkflowEvent event);

	/**
	 * 为事件设置专用的 EventScheduler
	 * @param threadPoolSize: EventScheduler 工作者线程池大小
	 * @param assigner: 为事件分配工作者线程的分配器
	 * @param events: 事件类型
	 */
	void createEventScheduler(int threadPoolSize, IWorkerThreadAssigner assigner,
			Class<?>... events);

}
