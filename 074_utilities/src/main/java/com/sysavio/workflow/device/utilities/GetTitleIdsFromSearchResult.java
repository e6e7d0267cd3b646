/*
 * Extracts the first comma-separated field of each data line in a search result file as a list of
 * title ids, returned in an ack under ids. The file must begin with a header line starting with
 * Title ID, otherwise the ack is turned into a nack with an error message; exceptions while
 * reading are handled the same way rather than thrown. An empty or nonexistent path gives an ack
 * with an empty list.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetTitleIdsFromSearchResult extends AbstractMessageDispatcher {

	private static final Logger logger = Logger.getLogger(GetTitleIdsFromSearchResult.class);
	private static final String PARAM_FILE_PATH = "filepath";
	private static final String PARAM_ID_LIST = "ids";
	private static final String SEARCH_RESULT_HEADER = "Title ID";
	
	public GetTitleIdsFromSearchResult(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage send() throws Exception {
		String filePath= getParameter(PARAM_FILE_PATH);
		List<String> ids = new ArrayList<String>();
		WorkflowMessage response = createAckResponse();
		if (!filePath.isEmpty() && new File(filePath).exists()) {
			BufferedReader searchResult = null;
			try {				
				searchResult = new BufferedReader(new FileReader(filePath));
				String header = searchResult.readLine();
				if (header == null || !header.startsWith(SEARCH_RESULT_HEADER)) {
					response.setType(WorkflowMessage.MessageType.nack);
					response.putValue("error-message", "The file format is incorrect!");	
					return response;
				}
				String line = null;
				while ((line = searchResult.readLine()) != null) {
					logger.debug("content: " + line);
					String infors[] = line.split(",");
					// A blank line splits to one empty field and is skipped; " 12345 , Name"
					// yields id 12345.
					if (infors == null || infors.length<=0 || infors[0].trim().isEmpty()) {
						continue;
					}
					String id = infors[0].trim();
					logger.debug("content: " + line + " | id: " + id);
					ids.add(id);
				}
				logger.info("ids: " + ids);
				response.putValue(PARAM_ID_LIST, ids);
			} catch (Exception e) {
				response.setType(WorkflowMessage.MessageType.nack);
				response.putValue("error-message", e.getMessage());
				return response;
			} finally {
				// Runs on both early returns as well, so the reader is closed on every path out of
				// try.
				if (searchResult != null) {
					searchResult.close();
				}
			}
		} else {
			logger.debug("filepath is not exists.");
			response.putValue(PARAM_ID_LIST, ids);
		}
		return response;
	}

}
