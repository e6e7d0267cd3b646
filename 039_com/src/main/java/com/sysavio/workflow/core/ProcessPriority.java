package com.sysavio.workflow.core;

/**
 * Process priority.
 */
 
public enum ProcessPriority {
	/**
	 * Order matters: WFSearchResult maps a stored int priority to these by index. P1 is the
	 * highest priority and P20 the lowest.
	 */
	P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, P13, P14, P15, P16, P17, P18, P19, P20;

	/**
	 * The five legacy priorities, mapped as CreateCommand maps their names.
	 */
	public static final ProcessPriority HIGHEST = P1;
	public static final ProcessPriority HIGH = P5;
	public static final ProcessPriority NORMAL = P10;
	public static final ProcessPriority LOW = P15;
	public static final ProcessPriority LOWEST = P20;
}
