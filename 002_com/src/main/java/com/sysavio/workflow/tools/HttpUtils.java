package com.sysavio.workflow.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Plain HTTP requests to the CMS hosts (Elasticsearch on 9200, the workflow REST endpoint). The
 * request methods return the response body of a 2xx answer, and an empty string for any other
 * status, which callers take as "nothing found".
 */
public class HttpUtils {

	private static final Logger logger = Logger.getLogger(HttpUtils.class);

	public String submitGetRequest(String url, Header... headers) throws IOException {
		HttpGet get = new HttpGet(url);
		get.setHeaders(headers);
		return execute(get);
	}

	public String submitPostRequest(String url, String payload) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
		return execute(post);
	}

	/**
	 * DELETE with a body, as Elasticsearch takes the scroll ids to clear.
	 */
	public String submitDeleteRequest(String url, String payload) throws IOException {
		HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return "DELETE";
			}
		};
		delete.setURI(java.net.URI.create(url));
		delete.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
		return execute(delete);
	}

	/**
	 * Returns the status code of a HEAD request, e.g. 200 when the document exists and 404 when not.
	 */
	public int submitHEADRequest(String url) throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			logger.debug("Submitting HEAD request to " + url);
			HttpResponse response = client.execute(new HttpHead(url));
			return response.getStatusLine().getStatusCode();
		}
	}

	private String execute(HttpRequestBase request) throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			logger.debug("Submitting " + request.getMethod() + " request to " + request.getURI());
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				logger.warn(request.getMethod() + " " + request.getURI() + " answered " + response.getStatusLine() + ": " + body);
				return "";
			}
			return body;
		}
	}
}
