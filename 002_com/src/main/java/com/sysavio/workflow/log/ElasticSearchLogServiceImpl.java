/*
 * Fetches workflow data from an Elasticsearch server on port 9200 using scroll searches.
 * getWorkorderIds pages through the wfs index to collect the id of each hit for one title.
 * downloadLogFiles pages through the history_logs* indices for each workorder and writes each
 * hit's _source as a JSON file in that workorder's local log directory. Both paths send a first
 * GET built by buildSearchRequest, then POST the returned scroll id to the scroll endpoint until a
 * page comes back empty. Every scroll id seen is collected so deleteScroll can release them in a
 * finally block.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.JSONConverter;
import com.sysavio.workflow.tools.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class ElasticSearchLogServiceImpl extends AbstractWorkflowLogService {
	private final static Logger logger = Logger.getLogger(ElasticSearchLogServiceImpl.class);
	private static final String PROCESS_ID = "processId";
	private static final String TITLE_ID = "titleId";
	private static final String LOG_TYPE = "logType";
	private static final String NODE_ID = "nodeId";
	private static final String LOG_ID = "id";
	private static final String HTTP_PROTOCOL = "http://";
	
	/**
	 * Hits per page, sent as the size parameter; a String because it goes straight into the URI.
	 */
	private static final String PAGE_SIZE = "50";
	
	
	public ElasticSearchLogServiceImpl(final String rootdir, final CMSServer server, final SearchMode mode) {
		super(rootdir, server, mode);
	}
	
	@Override
	public List<Long> getWorkorderIds(Long titleId) {
		// A missing or empty Elasticsearch address yields null, not an empty list, so callers must
		// check for null.
		if(getServer().getEsIpAddr() != null && !getServer().getEsIpAddr().isEmpty()) {
			Set<String> scrollIds = new TreeSet<String>();
			String searchURL = new StringBuffer()
			.append(HTTP_PROTOCOL)
			.append(getServer().getEsIpAddr())
			.append(":9200")
			.append("/wfs/_search").toString();
			// Lucene query-string syntax sent as the q parameter, e.g. titleId 7 gives
			// "titleId:7".
			String query = TITLE_ID + ":" + titleId;
			List<Long> workorderIds = new ArrayList<Long>();
			try {	
				
				String getReq = buildSearchRequest(searchURL, query);
				String postReq = buildScrollSearchRequest();
				logger.debug("search url: " + getReq);
				byte[] responByteArr = new HttpUtils().submitGetRequest(getReq).getBytes();
				InputStream is = new ByteArrayInputStream(responByteArr);
				String scrollId = saveHitContent(is, workorderIds);
				// saveHitContent returns "" once a page has no hits, which ends the loop; each
				// earlier scroll id is recorded before it is posted, so the finally block can
				// clear it.
				while(!scrollId.isEmpty()) { 					
					scrollIds.add(scrollId);					
					byte[] scrollRespByteArr = new HttpUtils().submitPostRequest(postReq, "{\"scroll_id\":\"" + scrollId + "\"}").getBytes();
					is = new ByteArrayInputStream(scrollRespByteArr);	
					scrollId = saveHitContent(is, workorderIds);
				}
			} catch(Exception e) {
				logger.error(e);
				// Any failure discards the ids gathered so far and returns null; the finally block
				// still releases the scrolls.
				return null;
			} finally {
				try {
					deleteScroll(scrollIds);
				} catch (Exception e) {
					logger.error("fail to delete scrollids: "  + scrollIds.toString() + ", error " + e);
				}
			}
			return workorderIds;
		} else {
			logger.error("Es ip address doesn't configure, please update server configuration file!!");
			return null;
		}
	}

	@Override
	public boolean downloadLogFiles(List<Long> workorderIds) {
		// Offline mode reports success without touching the network, as does a null or empty id
		// list.
		if(mode == SearchMode.MODE_OFF_LINE) return true;
		if(workorderIds == null || workorderIds.isEmpty()) return true;
		if(getServer().getEsIpAddr() != null && !getServer().getEsIpAddr().isEmpty()) {			
			String searchURL = new StringBuffer()
			.append(HTTP_PROTOCOL)
			.append(getServer().getEsIpAddr())
			.append(":9200")
			.append("/history_logs*/_search").toString();
			boolean complete = true;
			// Every workorder is tried even after one fails; a failure only clears the overall
			// flag.
			for(Long workorderId : workorderIds) {
				try {
					downloadLogForSingleWorkorder(searchURL, String.valueOf(workorderId));
				} catch(IllegalStateException e) {
					complete = false;
				}
			}
			return complete;
		} else {
			logger.error("Es ip address doesn't configure, please update server configuration file!!");
			return false;
		}
	}
	
	private void downloadLogForSingleWorkorder(String searchURL, String workorderId) {
		logger.info("downloading log for workorder " + workorderId );
		Set<String> scrollIds = new TreeSet<String>();
		try {
			// E.g. workorder 42 gives "processId:42 AND logType:(nodeLog OR messageLog)".
			String query = new StringBuilder()
			.append(PROCESS_ID)
			.append(":" + workorderId + " AND ")
			.append(LOG_TYPE)
			.append(":(nodeLog OR messageLog)")
			.toString();
			
			String getReq = buildSearchRequest(searchURL,query);
			String postReq = buildScrollSearchRequest();
			logger.debug("search url: " + getReq);
			String localDir = processLogDir(localLogDir, Long.valueOf(workorderId));
			File rootDir = new File(localDir);
			// The old directory is removed before the first page is written, so files from an
			// earlier download never mix with the new ones.
			if(rootDir.exists())
				Directories.deleteRecursively(rootDir);
			byte[] responByteArr = new HttpUtils().submitGetRequest(getReq).getBytes();
			InputStream is = new ByteArrayInputStream(responByteArr);
			String scrollId = saveHitContent(is, workorderId);
			while(!scrollId.isEmpty()) {
				
				scrollIds.add(scrollId);
				byte[] scrollRespByteArr = new HttpUtils().submitPostRequest(postReq, "{\"scroll_id\":\"" + scrollId + "\"}").getBytes();
				is = new ByteArrayInputStream(scrollRespByteArr);
				scrollId = saveHitContent(is, workorderId);
				
			}
		} catch(Exception e) {
			logger.error(e);
			// Every error is rethrown as IllegalStateException, the only type downloadLogFiles
			// catches to mark the run incomplete.
			throw new IllegalStateException(e);
		} finally {
			try {
				deleteScroll(scrollIds);
			} catch (Exception e) {
				logger.error("fail to delete scrollids: "  + scrollIds.toString() + ", error " + e);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private String saveHitContent(InputStream is, String workorderId) {
		Map<String,Object> maps = JSONConverter.read(is);
		String scrollId = (String)maps.get("_scroll_id");
		Map<String,Object> hits = (Map<String,Object>)maps.get("hits");
		if(hits == null) return "";
		List<? extends Map<String,Object>> hitList = (List<? extends Map<String,Object>>)hits.get("hits");
		Integer SEQ = 1;
		if(!hitList.isEmpty()) {
			String localDir = processLogDir(localLogDir, Long.valueOf(workorderId));
			for(Map<String,Object> hit : hitList) {
				Map<String,Object> source = (Map<String,Object>) hit.get("_source");
				String fileName = String.valueOf(source.get(LOG_ID)) + '-' + source.get(NODE_ID) + '-' + formatDecimal(SEQ++)  +  '-' + (String)source.get(LOG_TYPE);
				File target = new File(localDir + File.separator + fileName);
				// The name is built from server data and could hold separators or ".."; any target
				// that resolves outside localDir is logged and skipped.
				if(!isInsideDir(localDir, target)) {
					logger.error("skipping log entry with invalid file name: " + fileName);
					continue;
				}
				JSONConverter.write(source,target);
			}
		}else {
			scrollId = "";
		}
		return scrollId;
	}
	
	@SuppressWarnings("unchecked")
	private String saveHitContent(InputStream is,List<Long> workorderIds) {
		Map<String,Object> maps = JSONConverter.read(is);
		String scrollId = (String)maps.get("_scroll_id");
		Map<String,Object> hits = (Map<String,Object>)maps.get("hits");
		if(hits == null) return "";
		List<? extends Map<String,Object>> hitList = (List<? extends Map<String,Object>>)hits.get("hits");
		if(!hitList.isEmpty()) {
			for(Map<String,Object> hit : hitList) {
				Map<String,Object> source = (Map<String,Object>) hit.get("_source");
				workorderIds.add(Long.valueOf((Integer)source.get("id")));
			}
		}else {
			scrollId = "";
		}
		return scrollId;
	}
	
	/**
	 * Results are sorted by id ascending so pages come in a stable order, and the scroll context
	 * is kept for five minutes; URIBuilder encodes the query's spaces, colons and parentheses.
	 */
	private String buildSearchRequest(final String requestURL, final String query) throws URISyntaxException {
		URIBuilder builder = new URIBuilder(requestURL);
		builder.addParameter("q", query);
		builder.addParameter("sort", "id:asc");
		builder.addParameter("size", PAGE_SIZE);
		builder.addParameter("scroll", "5m");
		return builder.build().toString();
	}
	
	/**
	 * Each scroll call sends scroll=5m again, renewing the keep-alive for the next page.
	 */
	private String buildScrollSearchRequest() throws URISyntaxException {
		String requestURL = new StringBuffer()
		.append(HTTP_PROTOCOL)
		.append(getServer().getEsIpAddr())
		.append(":9200")
		.append("/_search/scroll").toString();
		URIBuilder builder = new URIBuilder(requestURL);
		builder.addParameter("scroll", "5m");
		return builder.build().toString();
	}
	
	private void deleteScroll(Set<String> scrollIds) throws Exception  {
		// With no scroll ids there is nothing to release, so no request is sent; duplicates have
		// already collapsed in the TreeSet.
		if(scrollIds.isEmpty()) return;
		String requestURL = new StringBuffer()
		.append(HTTP_PROTOCOL)
		.append(getServer().getEsIpAddr())
		.append(":9200")
		.append("/_search/scroll").toString();
		// the scroll ids as the JSON body that Elasticsearch takes
		String payload = "{\"scroll_id\":[\"" + String.join("\",\"", scrollIds) + "\"]}";
		logger.debug("deleting " + scrollIds.size() + " scrolls " + payload);
		new HttpUtils().submitDeleteRequest(requestURL, payload);
		
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the check, e.g. "../x" under
	 * /tmp/logs/5 becomes /tmp/logs/x and is rejected. Path.startsWith compares whole name
	 * elements, so /tmp/logs/50 is not inside /tmp/logs/5. The directory itself and any
	 * IOException both count as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = file.getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	private String formatDecimal(Integer i) {
		// Zero-pads to five digits, e.g. 7 gives "00007"; values above 99999 keep all their
		// digits.
		DecimalFormat myFormatter = new DecimalFormat("00000");
		return myFormatter.format(i);
	}
	
	public static void main(String[] args) {
		// Runs against the host from the cms.host system property, defaulting to localhost, and
		// writes under the system temp directory.
		BasicConfigurator.configure();
		CMSServer server = new CMSServer("LocalCMS","",System.getProperty("cms.host", "localhost"),System.getProperty("cms.host", "localhost"),System.getProperty("cms.host", "localhost"),"cms","<password>","wfs","<password>",CMSPlatform.CMS_5_1);
		new ElasticSearchLogServiceImpl(System.getProperty("java.io.tmpdir"), server,SearchMode.MODE_ON_LINE).downloadLogFiles(Long.valueOf(50));
	}
}
