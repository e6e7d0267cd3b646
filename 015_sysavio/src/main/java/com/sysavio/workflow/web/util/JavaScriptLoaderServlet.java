/*
 * Serves named JavaScript bundles: each request path maps, through WEB-INF/js-mapping.json, to a
 * comma-separated list of script files that are read and concatenated into one response. In normal
 * mode the combined text is kept in a class-wide cache keyed by the file list and sent with a
 * seven-day cache header and an ETag. In dev mode every request rereads the files from a local
 * source folder and sends them uncached. init must run before doGet because it loads the mapping
 * and the mode flags from system properties.
 */
package com.sysavio.workflow.web.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.util.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JavaScriptLoaderServlet extends HttpServlet
{
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(JavaScriptLoaderServlet.class));
	/**
	 * Static, so all servlet instances share it; it holds up to 100 bundles, each dropped after
	 * seven days without a read.
	 */
	private static Cache<String, String> contentCache = CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(7, TimeUnit.DAYS).build();
	private static final long serialVersionUID = -6837511553517526767L;
	private boolean devMode = false;
	private String devSourceFolder;
	private Map<String, String> jsMapping;

	@Override
	public void init() throws ServletException
	{
		super.init();
		// Read once at startup from system properties, defaulting to non-dev mode.
		devMode = Configuration.toBoolean(System.getProperty("devMode"), false);
		devSourceFolder = System.getProperty("sourceFolder");

		InputStream jsMappingInputStream = null;
		try
		{
			jsMappingInputStream = getServletContext().getResourceAsStream("/WEB-INF/js-mapping.json");
			jsMapping = ResourceLoader.loadJsMapping(jsMappingInputStream);

		} finally
		{
			IOUtils.closeQuietly(jsMappingInputStream);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final String fileUri = request.getPathInfo();
		final String jsMappingKey = ResourceLoader.getUriParamater(fileUri);
		// Unknown keys get a 404 before any file is read.
		final String fileListStr = jsMapping.get(jsMappingKey);
		if (fileListStr == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final List<String> fileNames = getFileList(fileListStr);

		if (devMode)
		{
			handleJavascriptForDevMode(request, response, fileNames);
			return;
		}

		final String key = Joiner.on("|").join(fileNames);
		logger.debug("Load javascript for " + key);
		// A blank entry counts as a miss, so a bundle whose files all failed to load is rebuilt on
		// the next request rather than served empty for seven days.
		if (StringUtils.isBlank(contentCache.getIfPresent(key)))
		{
			String combinedFile = getCombinedFile(request, fileNames);
			contentCache.put(key, combinedFile);
		}

		final String content = contentCache.getIfPresent(key);
		logger.debug("Load javascript \n " + content);

		// The ETag changes only when the file list or the combined length changes: key a.js|b.js
		// with 5120 characters gives a.js|b.js_5120.
		final String etag = key + "_" + content.length();
		HTTPResponseBuilder.create(response).addJSFileType().addCacheHeader(7, TimeUnit.DAYS).addEtag(etag).output(content);
	}

	private void handleJavascriptForDevMode(HttpServletRequest request, HttpServletResponse response, List<String> fileNames) throws IOException
	{
		String combinedFile = getCombinedFile(request, fileNames);
		HTTPResponseBuilder.create(response).addJSFileType().addNoCacheHeader().output(combinedFile);
	}

	private List<String> getFileList(String fileListStr)
	{
		// For example ' a.js, ,b.js ' becomes [a.js, b.js].
		final Iterable<String> files = Splitter.on(",").trimResults().omitEmptyStrings().split(fileListStr);
		return Lists.newArrayList(files);
	}

	private String getCombinedFile(HttpServletRequest request, List<String> files) throws IOException
	{
		// Initial capacity assumes about 10 KB per file; it only limits how often the builder has
		// to grow.
		final StringBuilder combinedJavaScript = new StringBuilder(files.size() * 10 * 1024);
		final String contextPath = request.getContextPath();
		for (String fileName : files)
		{
			fileName = getWorkableFileName(contextPath, fileName);

			InputStream resource = null;
			InputStreamReader reader = null;

			try
			{
				resource = getInputStream(fileName);
				if (resource == null)
				{
					logger.error("fail to load javascript file " + fileName);
					// A missing file is logged and skipped, so the bundle is served with the
					// remaining files.
					continue;
				}

				reader = new InputStreamReader(resource);
				// A newline before each file keeps the last line of one script from joining the
				// first line of the next.
				combinedJavaScript.append("\n");
				final String fileContent = readByLines(fileName, reader);
				logger.debug(fileName + "\n" + fileContent);
				combinedJavaScript.append(fileContent);

			} catch (Exception e)
			{
				logger.error("fail to load javascript file " + fileName, e);

			} finally
			{
				IOUtils.closeQuietly(resource);
				IOUtils.closeQuietly(reader);
			}
		}

		return combinedJavaScript.toString();
	}

	private InputStream getInputStream(String fileName) throws FileNotFoundException
	{
		if (devMode)
		{
			final String realPath = devSourceFolder + fileName;
			logger.info("Dev Mode: Read/reload local javascript file:" + realPath);
			File file = new File(realPath);
			if (!file.exists())
			{
				logger.error("Cannot find local javascript file:" + realPath);
			}

			// When the file is missing, FileInputStream throws FileNotFoundException, which
			// getCombinedFile catches and logs, skipping that file.
			return new FileInputStream(file);

		} else
		{
			// Returns null for a path that is not in the web application, which the caller treats
			// as a missing file.
			return getServletContext().getResourceAsStream(fileName);
		}
	}

	/**
	 * With context path /app, ./js/a.js becomes /app/js/a.js and /js/a.js is unchanged; other
	 * names get the context path prepended directly.
	 */
	private static String getWorkableFileName(String contextPath, String fileName)
	{
		String newName = fileName;
		if (!fileName.startsWith("/"))
		{
			newName = contextPath + fileName;
		}

		if (fileName.startsWith("./"))
		{
			newName = contextPath + fileName.substring(1);
		}

		return newName;
	}

	private String readByLines(String path, InputStreamReader reader)
	{
		try
		{
			// Joining with \n drops the final line terminator; a read failure that surfaces as
			// UncheckedIOException is logged and the file contributes an empty string.
			List<String> lines = IOUtils.readLines(reader);
			return Joiner.on("\n").join(lines);
		} catch (UncheckedIOException ex)
		{
			logger.error("Failed to read the  javascript file:" + path + " error:" + ex.getMessage());
			return "";
		}
	}

}
