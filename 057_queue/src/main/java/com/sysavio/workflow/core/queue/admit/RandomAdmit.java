package com.sysavio.workflow.core.queue.admit;

import com.sysavio.workflow.core.queue.QueueItem;

import java.util.Random;

/**
 * A Random admission strategy
 *
 */
public class RandomAdmit<T> implements IAdmissionControl<T>
{
	/**
	 * The random number generator object for determining 
	 * if a queue entry passes admission control
	 */
	private Random random;
	
	//
	// Constructors
	//
	
	/**
	 * Constructs a new <code>RandomAdmit</code> object.</br>
	 * The default constructor
	 */
	public RandomAdmit()
	{
		// Unseeded, so which items are admitted differs from run to run.
		random = new Random();
	}
	
	//
	// RandomAdmit Interface
	//
	
	public boolean canAdmit(QueueItem<T> item)
	{
		// The item is ignored. Each call admits with probability one half, independent of earlier
		// calls.
		return random.nextBoolean();
	}
	
}//end RandomAdmit
