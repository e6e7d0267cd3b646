/*
 * Static helpers the archive processor uses to cap retries, mark messages not in progress and pick
 * messages out of a map by work order id.
 */
package com.sysavio.workflow.driver.message.queue;

import com.google.common.collect.Lists;
import com.sysavio.workflow.message.ArchiveMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveMessagesUtils {
    private static final Logger LOGGER = Logger.getLogger(ArchiveMessagesUtils.class);
    /**
     * A message whose count is above 3 after the increment is dropped instead of republished.
     */
    private static final int MAX_RETRY_TIMES = 3;
    
    private ArchiveMessagesUtils(){}
    
    
    
    /**
     * Changes both the messages, through incrRetryCount, and the list, through Iterator.remove, so
     * the list must support removal.
     */
    public static void discardMessageByRetryCount(List<ArchiveMessage> messages){
        List<Long> removeList = Lists.newArrayList();
        Iterator<ArchiveMessage> iterator = messages.iterator();
        while(iterator.hasNext()){
            ArchiveMessage message = iterator.next();
            message.incrRetryCount();
            if(message.getRetryCount()>MAX_RETRY_TIMES){
                // The process id is kept only for the warning below.
                removeList.add(message.getProcessId());
                iterator.remove();
            }
            
        }
        
        if(!removeList.isEmpty()){
            LOGGER.warn("Retry exceeds maximum threhold, ["+removeList.size()+"] are discarded:"+removeList.toString());
        }
        
    }
    

    public static void setNoInProgress(List<ArchiveMessage> messagess) {
        for(ArchiveMessage message: messagess){
            message.setInProgress(false);
        }
        
    }
    
    /**
     * The result follows the order of ids. Ids missing from the map are skipped, and a repeated id
     * yields its message twice.
     */
    public static List<ArchiveMessage> getMessagesListByIds(Map<Long, ArchiveMessage> messageMap, List<Long> ids){
        if(messageMap.isEmpty() || ids.isEmpty()){
            Collections.emptyList();
        }
        
        List<ArchiveMessage> msglist = Lists.newArrayList();
        for(Long id : ids){
            if(messageMap.keySet().contains(id)){
                msglist.add(messageMap.get(id));
            }
        }
        
        return msglist;
    }
}
