package com.sysavio.workflow.driver.command.buffer;

/**
 * {@link ICommandBuffer} is the management interface of a buffer that stores delayed commands
 * 
 *
 */
public interface ICommandBuffer {
    
    /**
     * Current buffer size
     * 
     * @return size
     */
    int getSize();
    
    /**
     * Discarded units counter (indicates effectiveness of soft references)
     * 
     * @return discarded counter
     */
    int getDiscarded();
    
    /**
     * Buffer UID
     * 
     * @return uid
     */
    String getUid();
    
    /**
     * Removes all elements from buffer
     */
    void flush();
}
