/*
 * Collects the workorder IDs of a title, and the details of one workorder, from the "wfs"
 * Elasticsearch index over HTTP. Server version 7.0 and above uses the "_doc" type, and older
 * versions use "processinstance". getWorkorderIds first scrolls through every hit whose titleId
 * matches and collects the IDs into a set. It then sends one terms query on parentProcessId for
 * those IDs and adds the child IDs to the same set. getWorkorderDetails runs a single id query and
 * copies status and templateId onto a new WorkOrder. Failures are logged or printed, and whatever
 * was gathered so far is returned.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.core.WorkOrderStatus;
import com.sysavio.workflow.log.file.JSONConverter;
import com.sysavio.workflow.tools.ElasticsearchClientHelper;
import com.sysavio.workflow.tools.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class ElasticsearchWorkorderDetailLoader extends WorkorderDetailLoader {
    private static final Logger logger = Logger
        .getLogger(ElasticsearchWorkorderDetailLoader.class);
    /**
     * Supplies the Elasticsearch address and version that every request URL in this class is built
     * from.
     */
    private CMSServer server;
    
    protected ElasticsearchWorkorderDetailLoader(CMSServer server){
        this.server = server;
    }
    

    /**
     * Search Elasticsearch for the workorders of the given title and for their child workorders.
     * 
     * @param titleId Title ID.
     * @return workorder IDs, or null if no Elasticsearch address is configured.
     */
    @Override
    public List<String> getWorkorderIds(String titleId) {
        // No URL can be built without an address, so null is returned here, while a configured
        // search that finds nothing returns an empty list.
        if(server.getEsIpAddr () == null || server.getEsIpAddr ().isEmpty ()) {
            logger.error ("Es ip address doesn't configure, please update server configuration file!!");
            return null;
        }
        
        // The child search needs the parent IDs as input, so the title search must run first.
        Set<String> workorderIds = searchWorkorderWithTitleIdVariable (titleId);
        return mergeWorkordersWithoutTitleIdVariable (workorderIds);
    }

    /**
     * Scroll through all workorders whose titleId matches the given title ID.
     * 
     * @param titleId Title ID.
     * @return workorder IDs.
     */
    private Set<String> searchWorkorderWithTitleIdVariable(String titleId){
        // Every scroll id seen is kept here so the finally block can delete them all, including
        // after a failure in the middle of the loop.
        Set<String> scrollIds = new TreeSet<String>();
        Set<String> workorderIds = new HashSet<String> ();
        InputStream is = null;
        HttpUtils httpUtils = null;
        try {
            String getReq = "";
            if(server.getVersion() >= 7.0) {
                 // This search passes true as the last argument, while the child and detail
                 // searches pass false. The first response's _scroll_id starts the paging loop
                 // below.
                 getReq = ElasticsearchClientHelper.buildSearchRequest (server.getEsIpAddr(), "wfs", "_doc",
                    "titleId:" + titleId, true);
            }else {
                 getReq = ElasticsearchClientHelper.buildSearchRequest (server.getEsIpAddr(), "wfs", "processinstance",
                        "titleId:" + titleId, true);
            }
             
            String postReq = ElasticsearchClientHelper.buildScrollSearchRequest (server.getEsIpAddr ());
            
            httpUtils = new HttpUtils ();
            byte[] responByteArr = httpUtils.submitGetRequest (getReq).getBytes ();
            is = new ByteArrayInputStream (responByteArr);
            
            String scrollId = saveWorkorderIds (is, workorderIds);
            // The loop ends when saveWorkorderIds returns an empty string, which happens for a
            // response without a hits object or for a page with zero hits.
            while (!scrollId.isEmpty ()) {
                scrollIds.add (scrollId);
                // Each page is requested by posting the previous scroll id as a JSON body to the
                // scroll endpoint. The id is added to scrollIds before this request is made.
                responByteArr = new HttpUtils ().submitPostRequest (postReq, "{\"scroll_id\":\"" + scrollId + "\"}").getBytes ();
                is = new ByteArrayInputStream (responByteArr);
                scrollId = saveWorkorderIds (is, workorderIds);               
            }           
        } catch (Exception e) {
            // On any failure the IDs collected from earlier pages are still returned.
            logger.error (e);
        } finally {
            try {
                // The cleanup runs on success and on failure. Its own exceptions are logged so
                // they cannot replace the returned result.
                ElasticsearchClientHelper.deleteScroll (server.getEsIpAddr (), scrollIds);
            } catch (Exception e) {                
                logger.error ("fail to delete scrollids: " + scrollIds.toString () + ", error " + e);
            }
        }
        return workorderIds;
    } 
    
    /**
     * Search workorders whose parent process is one of the given workorders
     * and add their IDs into the given set.
     * 
     * @param workordersWithTitleIdVariable workorders found for the title.
     * 
     * @return the given workorder IDs together with the IDs of their child workorders.
     */
    private List<String> mergeWorkordersWithoutTitleIdVariable(Set<String> workordersWithTitleIdVariable){
        // With no parent IDs, no query is sent and an empty list is returned.
        if (workordersWithTitleIdVariable.isEmpty ()) {
            return Collections.emptyList ();
        }
        
        InputStream is = null;
        HttpUtils httpUtils = null;
        try {
            // The set's toString form becomes the terms array; for example, IDs 12 and 15 give
            // "parentProcessId":[12, 15].
            String query = String.format ("{\"query\": {\"bool\":{\"must\":{\"terms\":{\"parentProcessId\":%s}}}}}",
                workordersWithTitleIdVariable.toString ());
            
            String getReq = "";
            if(server.getVersion() >= 7.0) {
                getReq = ElasticsearchClientHelper.buildSearchRequest (server.getEsIpAddr(), "wfs", "_doc",
                    "", false);
            }else {
                getReq = ElasticsearchClientHelper.buildSearchRequest (server.getEsIpAddr(), "wfs", "processinstance",
                        "", false);
            }      
            

            httpUtils = new HttpUtils ();
            // The query goes as a POST body to a search URL built with an empty query string. Only
            // this one response page is read, because no scroll loop follows.
            byte[] responByteArr = httpUtils.submitPostRequest (getReq, query).getBytes ();
            is = new ByteArrayInputStream (responByteArr);
            // Child IDs are added into the caller's set, so a child that is already a parent is
            // counted only once.
            saveWorkorderIds (is, workordersWithTitleIdVariable);
        } catch (URISyntaxException e) {
            e.printStackTrace ();
        } catch (Exception e) {
            e.printStackTrace ();
        }finally {
            if (is != null) {
                try {
                    is.close ();
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        }
        // The list follows the HashSet's iteration order, not any sorted order.
        return new ArrayList<String>(workordersWithTitleIdVariable);
    }
    
    /**
     * search details(status/definitionId) for workorder and save to workorder.
     * 
     * @param workorderId workorder Id.
     * @return the workorder with the details found.
     */
    @Override
    public WorkOrder getWorkorderDetails(String workorderId) {
        // The workorder is created first so that it is still returned, holding only its ID, if the
        // search fails or does not find exactly one hit.
        WorkOrder workorder = new WorkOrder (workorderId);
        InputStream is = null;
        try {
            String searchUrl = "";
            if(server.getVersion() >= 7.0) {    
                searchUrl = ElasticsearchClientHelper.buildSearchRequest(server.getEsIpAddr (), "wfs", "_doc", "id:" + workorderId, false);
            }else {
                searchUrl = ElasticsearchClientHelper.buildSearchRequest(server.getEsIpAddr (), "wfs", "processinstance", "id:" + workorderId, false);
            }
            HttpUtils httpUtils = new HttpUtils();
            byte[] responByteArr = httpUtils.submitGetRequest (searchUrl).getBytes ();
            is = new ByteArrayInputStream (responByteArr);
            saveWorkorderDetails (is, workorder);
        } catch (Exception e) {           
            // Errors, including an unknown status name, are logged and not rethrown.
            logger.error ("Fail to search workorders, "+e);
        }finally {
            if (is != null) {
                try {
                    is.close ();
                } catch (IOException e) {
                }
            }
        }
        
        return workorder;
    }

    /**
     * Save workorder IDs into Set<String> from a json input stream.
     * 
     * @param is InputStream of a json file.
     * @param workorderIds Set of workorder Ids.
     * @return the scroll id, or an empty string if there are no more hits.
     */
    private String saveWorkorderIds(InputStream is, Set<String> workorderIds) {       
        Map<String, Object> maps = JSONConverter.read (is);
        // The scroll id is read before the hits are checked, because an empty page overrides it
        // below.
        String scrollId = (String)maps.get ("_scroll_id");
        @SuppressWarnings("unchecked")
        Map<String, Object> hits = (Map<String, Object>)maps.get ("hits");
        if(hits == null) {
            return "";
        }
        @SuppressWarnings("unchecked")
        List<? extends Map<String, Object>> hits2 = (List<? extends Map<String, Object>>)hits.get ("hits");
        // A page with zero hits means the scroll is finished, so the scroll id is cleared even if
        // the response carries one.
        if (!hits2.isEmpty ()) {
            for (Map<String, Object> hit : hits2) {
                @SuppressWarnings("unchecked")
                Map<String, Object> source = (Map<String, Object>)hit.get ("_source");
                // Each hit's _source.id is converted with toString, so a numeric id is stored as
                // text.
                workorderIds.add (source.get ("id").toString ());
            }
        }else {
            scrollId = "";
        }
        return scrollId;        
    }
    
    /**
     * save workorder details(status/definitionId) from a json input stream.
     * 
     * @param is Inputstream of a json file.
     * @param workorder workorder which details need to save.
     */
    @SuppressWarnings("unchecked")
    private void saveWorkorderDetails(InputStream is, WorkOrder workorder) {
        Map<String, Object> maps = JSONConverter.read (is);
        Map<String, Object> hits = (Map<String, Object>)maps.get ("hits");
        List<? extends Map<String, Object>> hits2 = (List<? extends Map<String, Object>>)hits.get ("hits");
        // Only a single hit is used. Zero hits or several hits leave the status and definition id
        // unset.
        if(hits2.size() == 1) {
            Map<String, Object> source = (Map<String, Object>)hits2.get (0).get ("_source");
             // The status text must match a WorkOrderStatus constant name exactly; otherwise
             // valueOf throws, and the caller catches the exception.
             workorder.setStatus (WorkOrderStatus.valueOf ((String)source.get ("status")));
             // Because toString runs first, templateId parses into a Long whether it arrives as a
             // JSON number or as a string.
             workorder.setDefinitionId (Long.valueOf (source.get ("templateId").toString ()));
        }
    }
    
    /**
     * Manual run against a local server that prints the workorder IDs found for title "9".
     */
    public static void main(String[] args) {
        BasicConfigurator.configure ();
        CMSServer server = new CMSServer ("LocalCMS", System.getProperty("cms.host", "localhost"), System.getProperty("cms.host", "localhost"), System.getProperty("cms.host", "localhost"), System.getProperty("cms.host", "localhost"),"cms", "CMS_PASSWORD_PLACEHOLDER", "wfs", "WFS_PASSWORD_PLACEHOLDER", CMSPlatform.CMS_5_1);
        System.out.println (new ElasticsearchWorkorderDetailLoader (server).getWorkorderIds ("9"));       
    }
}
