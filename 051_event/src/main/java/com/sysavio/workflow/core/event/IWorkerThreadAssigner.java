package com.sysavio.workflow.core.event;

/**
 * 为事件分配工作者线程
 *
 */
public interface IWorkerThreadAssigner {
	
	/**
	 * 为事件分配工作者线程
	 * @param threadCount: 工作者线程总数，索引从 0 开始
	 * @param event: 事件
	 * @return 分配的工作者线程索引
	 */
	int assign(int threadCount, WorkflowEvent event);

}
