package com.sysavio.workflow.core.queue;

import com.sysavio.workflow.core.queue.admit.IAdmissionControl;

import java.util.Collection;

/**
 * A basic Queue implementation for holding queue entries
 *
 */
public abstract class AbstractQueue<T> implements Queue<T> 
{
	/**
	 * Set only by the constructors, as there is no setter. It stays null when the default
	 * constructor is used.
	 */
	protected IQueueOwner owner;
	
	protected IQueueInsertStrategy<T> insertstrategy;
	
	/**
	 * Remove delegates entirely to this strategy and applies no admission check, so whatever it
	 * returns is passed straight to the caller.
	 */
	protected IQueueRemoveStrategy<T> removalstrategy;
	
	/**
	 * The admission control strategy employed by this queue. Any queue 
	 * entries that fail admission control are not added to the queue. The 
	 * method of admission control is entirely dependent on the actual 
	 * strategy selected for the queue.
	 */
	protected IAdmissionControl<T> admissioncontrol;
	
	//
	// Constructors
	//
	
	/**
	 * Constructs a new <code>AbstractQueue</code>.</br>
	 * The default constructor
	 */
	protected AbstractQueue()
	{
		
	}
	
	/**
	 * Constructs a new <code>AbstractQueue</code>.</br>
	 * Constructs a queue with the given owner
	 * 
	 * @param owner The queue owner
	 */
	protected AbstractQueue(IQueueOwner owner)
	{
		// Only the owner is set here. The admission, insert and removal strategies stay null until
		// their setters are called, and insert or remove throw NullPointerException before then.
		this.owner = owner;
	}
	
	/**
	 * Constructs a new <code>AbstractQueue</code>.</br>
	 * Constructs a queue with the given owner and the specified queue management strategies
	 * @param owner The authorative queue owner
	 * @param admissioncontrol The strategy for handling queue entry admission
	 * @param insertstrategy The strategy for inserting into the queue
	 * @param removalstrategy The strategy for removing from the queue
	 */
	protected AbstractQueue(IQueueOwner owner, IAdmissionControl<T> admissioncontrol, IQueueInsertStrategy<T> insertstrategy, IQueueRemoveStrategy<T> removalstrategy)
	{
		this.owner = owner;
		
		// Insert consults admission control first, so an item it rejects never reaches the insert
		// strategy and is silently dropped.
		this.admissioncontrol = admissioncontrol;
		this.insertstrategy = insertstrategy;
		this.removalstrategy = removalstrategy;
	}
	
	//
	// Accessors
	//
	
	public IQueueOwner getOwner()
	{
		return owner;
	} 
	
	/**
	 * Returns the queue insertion strategy
	 * @return The insert strategy
	 */
	public IQueueInsertStrategy<T> getInsertStrategy()
	{
		return insertstrategy;
	}

	/**
	 * Sets the queue insert strategy
	 */
	public void setInsertStrategy(IQueueInsertStrategy<T> insertstrategy)
	{
		// Setting null here makes inserts that pass admission throw NullPointerException.
		this.insertstrategy = insertstrategy;
	}
	
	/**
	 * Returns the queue removal strategy
	 */
	public IQueueRemoveStrategy<T> getRemovalStrategy()
	{
		return removalstrategy;
	}
	
	/**
	 * Sets the queue removal strategy
	 */
	public void setRemovalStrategy(IQueueRemoveStrategy<T> removalstrategy)
	{
		this.removalstrategy = removalstrategy;
	}
	
	/**
	 * Returns the admission control strategy for determing if an item can be admitted to the queue
	 * @return The strategy
	 */
	public IAdmissionControl<T> getAdmissionControlStrategy()
	{
		return admissioncontrol;
	}
	
	/**
	 * Sets the admission control strategy.</br></br>
	 * Also refer to {@link #getAdmissionControlStrategy()}
	 */
	public void setAdmissionControlStrategy(IAdmissionControl<T> admissioncontrol)
	{
		// Setting null here makes every later insert throw NullPointerException, because the
		// admission check runs before anything else.
		this.admissioncontrol = admissioncontrol;
	}
	
	//
	// Queue Management
	//
	
	/**
	 * Inserts the specified queue item into the queue, 
	 * if and only if the specified item passes admission control. 
	 * Otherwise, the item is not inserted into the list.
	 * 
	 * @param item The queue item to insert
	 */
	public void insert(QueueItem<T> item)
	{
		//
		// attempt admission control to determine
		// if we should even allow this to be added
		// to the queue

		if (!admissioncontrol.canAdmit(item)) return;
		
		//
		// Insert the item using the set insertion strategy
		//
		
		
		insertstrategy.insert(item);
	}
	
	/**
	 * Removes the next queue item in the list according to the removal strategy set for the queue
	 * @return The next queue item in the list, according to the removal strategy set for the queue
	 */
	public QueueItem<T> remove()
	{
		//
		// remove the item from the list according
		// to its removal strategy
		//

		
		return removalstrategy.remove();
	}
	
	/**
	 * A convenince method for retrieving the collection of items contained in the queue.
	 */
	protected abstract Collection<QueueItem<T>> getItems();

	
}//end AbstractQueue
