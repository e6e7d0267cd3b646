/*
 * Exports the metadata document of one title from Elasticsearch into a file. The constructor
 * builds two document URLs on port 9200, one for master_titles and one for site_titles, using type
 * "_doc" for version 7.0 and above and "title" otherwise. exportMetadata checks the master index
 * with a HEAD request and falls back to the site index when the reply is not 200. It then fetches
 * the document with GET and writes the raw response body to the given path.
 */
package com.sysavio.workflow.log.metadata;

import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.tools.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class ESMetadataExplorer extends AbstractMetadataExplorer {
    private static final Logger logger = Logger.getLogger(ESMetadataExplorer.class);
    private static final String HTTP_PROTOCOL = "http://";
    /**
     * HEAD status that marks a title as present in the master index.
     */
    private static final int TITLE_EXISTS_CODE = 200;
    private static final int TITLE_NOT_EXISTS_CODE = 404;

    private String masterTitleSearchURL;
    private String siteTitleSearchURL;
    
    public ESMetadataExplorer(CMSServer server){
        super(server);
        // Both URLs end with a slash so that a title id can be appended directly.
        if (server.getVersion() >= 7.0) {
            masterTitleSearchURL = HTTP_PROTOCOL + server.getEsIpAddr() + ":9200/master_titles/_doc/";
            siteTitleSearchURL = HTTP_PROTOCOL + server.getEsIpAddr() + ":9200/site_titles/_doc/";
        } else {
            masterTitleSearchURL = HTTP_PROTOCOL + server.getEsIpAddr() + ":9200/master_titles/title/";
            siteTitleSearchURL = HTTP_PROTOCOL + server.getEsIpAddr() + ":9200/site_titles/title/";
        }
    }

    @Override
    public void exportMetadata(String titleId, String metadataFilePath) {
        try {
            // Any status other than 200, or a failed HEAD request, selects the site index. The
            // site index itself is not checked before the GET.
            String titleSearchURL = checkTitleExists(masterTitleSearchURL, titleId) ?
                masterTitleSearchURL : siteTitleSearchURL;          
            String response = new HttpUtils().submitGetRequest (titleSearchURL+titleId);
            // An empty response is treated as a missing title, and no file is created.
            if(response.isEmpty ()) {
                logger.debug ("title "+titleId + " is not exists!");
                return ;
            }else {
                logger.debug ( response);
                File metadataFile = new File(metadataFilePath);
                // Existing file contents are replaced, and the stream is closed in the finally
                // block even if the write fails.
                OutputStream os = new FileOutputStream (metadataFile);
                try {
                    os.write (response.getBytes ());
                    os.flush ();
                } finally {
                    os.close ();
                }
            }
        } catch (Exception e) {
            logger.error ("error occurs while exporting metadata from elasticsearch index, "+e);
        }       
    }

    /**
     * Check whether the title id exists in the master/site title index.
     * 
     * @param url URL to search for title id in the master/site title index.
     * @param titleId Title id.
     * @return true if title exists in the index.
     */
    private boolean checkTitleExists(String url, String titleId) {
        try {
            int code = new HttpUtils().submitHEADRequest (url + titleId);
            return (TITLE_EXISTS_CODE == code);
        } catch (Exception e) {            
            // Request errors count as "not found", which sends the export to the site index.
            return false;
        }
    }
    
    /**
     * Manual run that exports title "30" into the temporary directory.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure ();
        CMSServer server = new CMSServer ("LocalCMS", "", "localhost",  "dbserver", System.getProperty("cms.host", "localhost"),"cms", "CMS_PASSWORD_PLACEHOLDER", "wfs", "WFS_PASSWORD_PLACEHOLDER", CMSPlatform.CMS_5_1);
        new ESMetadataExplorer (server).exportMetadata ("30", System.getProperty("java.io.tmpdir") + "/title_30.json");
    }
   
}
