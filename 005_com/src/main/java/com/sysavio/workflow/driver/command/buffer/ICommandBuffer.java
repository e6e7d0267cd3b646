package com.sysavio.workflow.driver.command.buffer;

/**
 * Configuration and control of a buffer
 *
 */
public interface ICommandBuffer {

    /**
     * Returns the size of the buffer
     * @return buffer size
     */
    public int getSize();

    /**
     * Returns the uid associated to this buffer
     * @return uid
     */
    public String getUid();

    /**
     * Removes all commands that has to be executed later
     */
    public void flush();
}
