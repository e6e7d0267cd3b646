/*
 * Runs external commands whose tokens hold argument placeholders, staging inputs and outputs
 * around each run. The public executeCommand overloads strip blank tokens and rewrite placeholders
 * through processPaths. Cloud input paths get an encoded URL plus a SAS token, and output paths
 * are swapped for a temporary local file tracked by an OutputPathWrapper. After a zero exit, the
 * optional afterProcess callback sees the wrappers, then processOutput uploads cloud outputs and
 * checks that local or SFTP outputs exist. The eager singleton shares one executor and one cloud
 * client, which the setters can replace.
 */
package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClient;
import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.webservice.common.exception.FileNotGenerateException;
import com.sysavio.workflow.webservice.common.exception.OperationRunTimeException;
import com.sysavio.workflow.webservice.common.util.CommonProcessUtil;
import com.sysavio.workflow.webservice.common.util.FileExistenceHelper;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.SFTPUrl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonProcessService {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(CommonProcessService.class));
	/**
	 * Built eagerly at class load, so the cloud storage client is created before any caller asks
	 * for the instance.
	 */
	private static final CommonProcessService instance = new CommonProcessService();

	private CompositeCloudStorageClient cloudStorageClient;

	private ProcessExecutor processExecutor;

	private CommonProcessService() {
		processExecutor = new ProcessExecutor();
		cloudStorageClient = new CompositeCloudStorageClientBuilder().buildClient();
	}

	public static CommonProcessService getInstance() {
		return instance;
	}

	/**
	 * Replaces the executor seen by every caller of getInstance, since the instance is shared.
	 */
	public void setProcessExecutor(ProcessExecutor processExecutor) {
		this.processExecutor = processExecutor;
	}

	public void setCloudStorageClient(CompositeCloudStorageClient cloudStorageClient) {
		this.cloudStorageClient = cloudStorageClient;
	}

	/**
	 * No callback is passed, and a null token configuration makes processInput use the client's
	 * default SAS generation.
	 */
	public String executeCommand(List<String> commands, List<String> arguments, long timeout,
			boolean redirectErrorStream) {
		return executeCommand(commands, arguments, null, timeout, redirectErrorStream);
	}

	public String executeCommand(List<String> commands, List<String> arguments, long timeout,
			boolean redirectErrorStream, AzureBlobTokenProperties blobTokenProperties) {
		return executeCommand(commands, arguments, null, timeout, redirectErrorStream, blobTokenProperties);
	}


	/**
	 * The commands list is changed in place, so it must be mutable: blank entries are removed and
	 * placeholder tokens are overwritten with their resolved values, while arguments is only read.
	 */
	public String executeCommand(List<String> commands, List<String> arguments,
			Consumer<List<OutputPathWrapper>> afterProcess, long timeout, boolean redirectErrorStream) {
		preProcessCommands(commands);
		logger.info(String.format("The command is: %s, with timeout %d", String.join(" ", commands), timeout));
		List<OutputPathWrapper> outputPathWrapperList = processPaths(commands, arguments, null);
		return executeCommand(commands, arguments, afterProcess, timeout, redirectErrorStream, outputPathWrapperList);
	}

	public String executeCommand(List<String> commands, List<String> arguments,
			Consumer<List<OutputPathWrapper>> afterProcess, long timeout, boolean redirectErrorStream,
			AzureBlobTokenProperties blobTokenProperties) {
		preProcessCommands(commands);
		logger.info(String.format("The command is: %s, with timeout %d", String.join(" ", commands), timeout));
		List<OutputPathWrapper> outputPathWrapperList = processPaths(commands, arguments, blobTokenProperties);
		return executeCommand(commands, arguments, afterProcess, timeout, redirectErrorStream, outputPathWrapperList);
	}

	private String executeCommand(List<String> commands, List<String> arguments,
			Consumer<List<OutputPathWrapper>> afterProcess, long timeout, boolean redirectErrorStream,
			List<OutputPathWrapper> outputPathWrapperList) {
		logger.info(String.format("The arguments are: %s", String.join(" ", arguments)));
		String result;
		try {
			// Only a RuntimeException triggers cleanup, and only wrappers whose original path is a
			// blob have their temporary folder deleted before the exception is rethrown.
			result = execute(commands, timeout, redirectErrorStream);
		} catch (RuntimeException e) {
			for (OutputPathWrapper outputPathWrapper : outputPathWrapperList) {
				if (BlobContentUtility.isBlob(outputPathWrapper.getOriginalPath())) {
					FileUtils.deleteQuietly(new File(outputPathWrapper.getTempLocalFolder()));
				}
			}
			throw e;
		}
		logger.debug(String.format("Command execute result: %s", result));
		// The callback is skipped when no output placeholder was found, even if it is non-null.
		if (afterProcess != null && !outputPathWrapperList.isEmpty()) {
			afterProcess.accept(outputPathWrapperList);
		}
		// Runs after the callback, so the callback still sees the temporary local files before
		// they are uploaded and deleted.
		processOutput(outputPathWrapperList);
		return result;
	}

	private void preProcessCommands(List<String> commands) {
		// Drops null and whitespace-only tokens, so ["cmd", " ", null, "-x"] becomes ["cmd", "-x"]
		// before placeholder substitution.
		commands.removeIf(e -> e == null || StringUtils.isEmpty(e.trim()) ? true : false);
	}

	private List<OutputPathWrapper> processPaths(List<String> commands, List<String> arguments, AzureBlobTokenProperties blobTokenProperties) {
		// Get the all output path
		List<OutputPathWrapper> outputWrappers = new ArrayList<>();
		// A ListIterator lets each rewritten token be stored back at its own position through set.
		ListIterator<String> iterator = commands.listIterator();
		while (iterator.hasNext()) {
			String command = iterator.next();
			Matcher matcher = CommonProcessUtil.PLACEHOLDER_PATTERN.matcher(command);
			// Find all position has to be replaced
			while (matcher.find()) {
				// Placeholder indices are 1-based: an index group of "2" reads arguments.get(1),
				// and an index beyond the list throws IndexOutOfBoundsException.
				int argIndex = Integer.valueOf(matcher.group("argIndex")) - 1;
				String argValue = arguments.get(argIndex);

				// Check if is IO
				if (StringUtils.isNotEmpty(matcher.group("isIO"))) {
					String fileType = matcher.group("fileType");
					if ("i".equals(fileType)) {
						argValue = processInput(argValue, blobTokenProperties);
					} else if ("o".equals(fileType)) {
						OutputPathWrapper wrapper = new OutputPathWrapper(argValue);
						argValue = wrapper.getTempLocalFile();
						outputWrappers.add(wrapper);
					}
				}
				// The matcher is rebuilt on the rewritten token because offsets shift after
				// replacement. Scanning restarts from the start, so a substituted value that
				// itself matches the pattern is replaced again.
				command = new StringBuilder(command).replace(matcher.start(), matcher.end(), argValue).toString();
				matcher = CommonProcessUtil.PLACEHOLDER_PATTERN.matcher(command);
			}
			iterator.set(command);
		}
		return outputWrappers;
	}

	private String processInput(String path, AzureBlobTokenProperties blobTokenProperties) {
		// Non-blob inputs, such as local or SFTP paths, are returned unchanged.
		if (BlobContentUtility.isBlob(path)) {
			// If the input is cloud uri, generate sas token.
			path = cloudStorageClient.encodeUrl(path);
			if (blobTokenProperties != null) {
				// Caller-supplied token properties take precedence; otherwise the client generates
				// a token with its own defaults.
				path = Util.appendUrlParamString(path, cloudStorageClient.generateSASToken(path, blobTokenProperties));
			} else {
				path = Util.appendUrlParamString(path, cloudStorageClient.generateSASToken(path));
			}

		}
		return path;
	}

	private void processOutput(List<OutputPathWrapper> outputPathWrapperList) {
		for (OutputPathWrapper outputPathWrapper : outputPathWrapperList) {
			String output = outputPathWrapper.getOriginalPath();
			if (BlobContentUtility.isBlob(output)) {
				String folderStr = outputPathWrapper.getTempLocalFolder();
				File tempLocalFolder = new File(folderStr);
				// An empty temporary folder means the command wrote nothing, which is reported as
				// a failure before any upload.
				if (tempLocalFolder.listFiles().length == 0) {
					throw new FileNotGenerateException(
							"Execute command failed, fail to generate output file");
				}
				try {
					// Every file in the temporary folder is uploaded beside the original path, so
					// commands that write several files all reach the cloud.
					for (File file : tempLocalFolder.listFiles()) {
						String cloudFile = outputPathWrapper.getOriginalPathDir() + file.getName();
						cloudFile = cloudStorageClient.encodeUrl(cloudFile);
						String localFile = file.getAbsolutePath();
						logger.debug(String.format("Upload local file(%s) to cloud(%s)", localFile, cloudFile));
						cloudStorageClient.upload(cloudFile, localFile);
					}
				} finally {
					try {
						FileUtils.deleteDirectory(tempLocalFolder);
					} catch (IOException e) {
						logger.error(String.format("Delete folder (%s) failed after upload file (%s)", folderStr,
								output), e);
					}
				}
			} else if (SFTPUrl.isSftpUrl(output)) {
				// A missing SFTP output is only logged, unlike the blob and local branches, which
				// throw.
				if (!FileExistenceHelper.getInstance().checkSftpPathExist(output)) {
					logger.error(String.format("Output file do not exist (%s)", output));
				}
			} else {
				String folderStr = FilenameUtils.getFullPath(output);
				String fileName = FilenameUtils.getName(output);
				// A bare file name has an empty folder part and is resolved against the working
				// directory.
				File localFolder = new File(folderStr.isEmpty() ? "." : folderStr);
				// Printf-style sequence patterns become wildcards. For example, "frame%d.png"
				// matches "frame1.png" and "frame20.png", and "frame%03d.png" matches "frame001.png".
				FilenameFilter fileFilter = new WildcardFileFilter(
						fileName.replaceAll("%\\d*d", "*")
								.replace("%%", "*"));
				// At least one file must match the wildcard pattern, so a sequence output is
				// accepted as soon as one frame exists.
				if (localFolder.listFiles(fileFilter).length == 0) {
					throw new FileNotGenerateException(
							"Execute command failed, fail to generate output file");
				}
			}
		}
	}

	private String execute(List<String> command, long timeout, boolean redirectErrorStream) {
		try {
			Process process = processExecutor.execute(command, timeout, redirectErrorStream);
			int exitValue = process.exitValue();
			// A non-zero exit becomes an exception whose message holds the process's standard
			// output followed by its error output.
			if (exitValue != 0) {
				throw new OperationRunTimeException(readError(process));
			} else {
				return readResult(process.getInputStream());
			}
		} catch (ProcessExecutionException e) {
			// Launch failures and stream-reading failures are both wrapped as
			// OperationRunTimeException, with the cause kept.
			throw new OperationRunTimeException("Problem launching process, error: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new OperationRunTimeException("Problem reading output, error: " + e.getMessage(), e);
		}
	}

	private String readResult(InputStream inputStream) throws IOException {
		// Reads the stream to its end and decodes it as UTF-8.
		return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
	}

	private String readError(Process process) throws IOException {
		StringBuilder output = new StringBuilder(readResult(process.getInputStream()));
		output.append("\n").append(readResult(process.getErrorStream()));
		// A 1500-character message keeps its last 997 characters, and a message of exactly 1000
		// characters passes unchanged.
		if (output.length() > 1000) {
			// Keep the tail so that the result, including the "..." prefix, is 1000 characters long
			return "..." + output.substring(output.length() - (1000 - 3));
		} else {
			return output.toString();
		}
	}
}
