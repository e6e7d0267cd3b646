/*
 * Decides, for each chunk of archive messages, which work orders to archive now and which to send
 * back for retry. Work orders flagged in progress are first checked with the process search
 * service. Those still in progress are republished to retry, while those reported with errors join
 * the not-in-progress ones and go to the archive service. Work orders the archive service reports
 * as failed, or all of them if it throws, are republished as not in progress. A false result,
 * which the consumer turns into a nack, comes from an empty chunk or a failed retry publish.
 */
package com.sysavio.workflow.driver.message.queue;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.WFSearchProgressStatusResult;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.process.archived.IWorkOrderArchiveService;
import com.sysavio.workflow.message.ArchiveMessage;
import com.sysavio.workflow.message.ArchiveMessageChunk;
import com.sysavio.workflow.message.producer.IArchiveMessageProducer;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveMessageProcessorImpl implements IArchiveMessageProcessor {
    private static final Logger LOGGER = Logger.getLogger(ArchiveMessageProcessorImpl.class);
    
    /**
     * Looked up once when the instance is built; setWorkOrderArchiveService can replace it.
     */
    private IWorkOrderArchiveService workOrderArchiveService = ServiceLookup.findWorkOrderArchiveService();
    
    
    
    @Override
    public Boolean processMessages(ArchiveMessageChunk archiveMessages) {
        
        
        // An empty chunk returns false, which makes the consumer nack the delivery with requeue.
        if(archiveMessages.isEmpty()) {
            return false;
        }
        
        WFSearchProgressStatusResult archiveStatusResult;
        try{
            // If the status query throws, the whole chunk goes to retry, not only its in-progress
            // part, and nothing is archived in this call.
            archiveStatusResult = queryArchiveStatus(archiveMessages.getInProgressMessageWoIds());
        }catch(Exception e){
           return publishRetryMessage(archiveMessages.getArchiveMessageList());
        }
       
        
        // Returning false here stops before any archiving, so a failed retry publish also leaves
        // the not-in-progress work orders unarchived in this call.
        if(!messageInprogressToRetry(archiveMessages.getInProgressMessageMap(), archiveStatusResult.getInProgressWoIds())){
            return false;
        };
        
       
        // Work orders whose status query reported errors are archived together with those that
        // were not in progress. Those still in progress are left to the retry.
        List<Long> archiveWoIds = getToArchiveWoIds (archiveStatusResult.getErrorWoIds(), archiveMessages.getNotInProgressMessageWoIds());
        
        return preformArchive(archiveMessages.getArchiveMessageMap(), archiveWoIds);
        
    }
    
   
    
    /**
     * With no in-progress messages there is nothing to retry, and true is returned without a
     * lookup.
     */
    private boolean messageInprogressToRetry(Map<Long, ArchiveMessage> inProgressMessageMap,
            List<Long> inProcessToRetryWoIds) {
        if(inProgressMessageMap.isEmpty()){
            return true;
        }
        
        List<ArchiveMessage> inprogressToRetrysMessage = ArchiveMessagesUtils.getMessagesListByIds(inProgressMessageMap, inProcessToRetryWoIds);
        return publishRetryMessage(inprogressToRetrysMessage);
    }

    /**
     * Archives the given ids and sends the failed ones back to retry, looking their messages up in
     * archiveMessageMap. An empty id list counts as success.
     */
    public boolean preformArchive(Map<Long, ArchiveMessage> archiveMessageMap,
            List<Long> archiveWoIds){
        if(archiveWoIds.isEmpty()){
            return true;
        }
        
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Ready to archive work order ids :"+archiveWoIds.toString());
        }
        
        try{
            List<Long> failedWoIds = workOrderArchiveService.archiveWorkOrders(archiveWoIds);
            return messageArchiveFailedToRetry(archiveMessageMap, failedWoIds);
        }catch(Exception e){
            // After an exception every requested work order counts as failed and is retried by the
            // return below.
            LOGGER.error("Archive exception:"+e);
          
        }
        
        return messageArchiveFailedToRetry(archiveMessageMap, archiveWoIds);
    }
    
    /**
     * Failed messages are marked not in progress before republishing, so a retried message carries
     * inProgress false. An empty failure list counts as success.
     */
    public boolean messageArchiveFailedToRetry(Map<Long, ArchiveMessage> archiveMessageMap,
            List<Long> failedWoIds){
        
        if(failedWoIds.isEmpty()){
            return true;
        }
       
        List<ArchiveMessage> archiveFailedMessages = ArchiveMessagesUtils.getMessagesListByIds(archiveMessageMap, failedWoIds);
        ArchiveMessagesUtils.setNoInProgress(archiveFailedMessages);
        return publishRetryMessage(archiveFailedMessages);
    }
    
    
    /**
     * Error ids come first, then not-in-progress ids, and duplicates are kept.
     */
    private List<Long> getToArchiveWoIds(List<Long> inprogressToArchiveWoIds, List<Long> noInProgressWoIds){
        List<Long> archiveWoIds = Lists.newArrayList(inprogressToArchiveWoIds);
        archiveWoIds.addAll(noInProgressWoIds);
        return archiveWoIds;
        
    }
    
    /**
     * With no in-progress ids the search service is not called and a new, empty result object is
     * returned.
     */
    private WFSearchProgressStatusResult queryArchiveStatus(List<Long> inProgressWoIds){
        if(inProgressWoIds.isEmpty()){
            return new WFSearchProgressStatusResult();
        }
        
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Get In-progress work order ids:"+inProgressWoIds.toString());
        }
        
        try{
            return ServiceLookup.findProcessSearchService().searchProgressStatusById(inProgressWoIds);
        }catch(Exception e){
            LOGGER.error("query in progress work order status exception"+e);
            // Rethrown so processMessages can send the chunk to retry.
            throw e;
        }
    }
    
    private boolean publishRetryMessage(List<ArchiveMessage> retryMessageList){
        // Increments every message's retry count and removes those over the limit from the given
        // list, so the caller's list changes. If all were removed the result is true, so discarded
        // messages count as handled.
        ArchiveMessagesUtils.discardMessageByRetryCount(retryMessageList);
        if(retryMessageList.isEmpty()){
            return true;
        }
        
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("publish to retry:"+retryMessageList.toString());
        }
        
        try{
            // The producer is looked up on each call, and a lookup or publish exception gives
            // false.
            IArchiveMessageProducer archiveMessageProducer =  ServiceRegistry.getDefault().lookup(IArchiveMessageProducer.class);
            archiveMessageProducer.batchPublishToRetry(retryMessageList);
            
            return true;
            
        }catch(Exception e){
            LOGGER.error("Publish to retry error:"+e);
            return false;
        }
    }
    
    public void setWorkOrderArchiveService(
            IWorkOrderArchiveService workOrderArchiveService) {
        this.workOrderArchiveService = workOrderArchiveService;
    }
}
