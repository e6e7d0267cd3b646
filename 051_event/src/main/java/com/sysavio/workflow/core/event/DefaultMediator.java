/*
 * Holds one mediator, created when the class loads and returned by getInstance; the private
 * constructor blocks any other instance.
 */
package com.sysavio.workflow.core.event;

public final class DefaultMediator extends AbstractMediator {

    private final static DefaultMediator INSTANCE = new DefaultMediator();
    
    private DefaultMediator() {
        
    }
    
    public static IMediator getInstance() {
        return INSTANCE;
    }
}
