/*
 * Provides one shared mediator, created eagerly at class load, so every caller of getInstance sees
 * the same colleagues.
 */
package com.sysavio.workflow.core.event;

/**
 * Default IMediator implementation (singleton).
 * 
 */
public final class DefaultMediator extends AbstractMediator
{
    private static final DefaultMediator instance = new DefaultMediator();

    private DefaultMediator()
    {
    }

    public static IMediator getInstance()
    {
        return instance;
    }
    
}
