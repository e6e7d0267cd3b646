/*
 * Runs SFTP jobs from a template: a subclass supplies doSftp, and sftp() opens a
 * password-authenticated SSH session with strict host-key checking, opens an "sftp" channel, hands
 * it to doSftp, and disconnects channel and session in a finally block. The protected helpers all
 * act on the channel passed in, and several of them (chgDir, upload, delete) change that channel's
 * current remote directory, so later relative paths resolve against wherever the last call left
 * it. Most helpers wrap failures in a RuntimeException naming the path involved; listDir instead
 * logs the error and returns what it had collected.
 */
package com.sysavio.workflow.tools;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

abstract public class SftpHelper {

    private static Logger logger = Logger.getLogger(SftpHelper.class);

    /**
     * Returns a connected channel or throws, never returning normally with null; the known_hosts
     * file is loaded only if it exists, and with StrictHostKeyChecking set to "yes" a host missing
     * from it, or no file at all, makes sshSession.connect() fail.
     */
    protected ChannelSftp connect(String host, int port, String username, String password) {

        ChannelSftp sftp = null;
        Session sshSession = null;
        try {
            JSch jsch = new JSch();
            // Resolves to <user.home>/.ssh/known_hosts, e.g. /home/cms/.ssh/known_hosts when
            // user.home is /home/cms.
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getPath());
            }
            jsch.getSession(username, host, port);
            sshSession = jsch.getSession(username, host, port);
            logger.info("Sftp Session created.");
            sshSession.setPassword(password);
            Properties sshConfig = new Properties();
            sshConfig.put("StrictHostKeyChecking", "yes");
            sshSession.setConfig(sshConfig);
            sshSession.connect();
            logger.info("Sftp Session connected.");
            logger.info("Sftp Opening Channel.");
            Channel channel = sshSession.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;
            logger.info("Connected to " + host + ".");
        } catch (Exception e) {
            // The session is null when getSession itself threw; otherwise the half-opened session
            // is closed before the failure is rethrown unchecked.
            if (sshSession != null) {
                sshSession.disconnect();
            }
            throw new RuntimeException("FTP connect error: " + e.getMessage(), e);
        }
        return sftp;
    }

    /**
     * Closes the channel first and then the session it belongs to; a null channel is ignored, and
     * a JSchException from getSession is printed rather than thrown.
     */
    protected void disconnect(ChannelSftp sftp) {
        try {
            if (sftp != null) {
                sftp.disconnect();
                sftp.getSession().disconnect();
            }
        } catch (JSchException e) {
            e.printStackTrace();
        }
    }

    /**
     * Existence is probed with ls, and any exception counts as missing; e.g. for "/a/b/c" with
     * only "/a" present, it recurses to "/a/b", finds "/a" via ls, creates "/a/b", then "/a/b/c".
     * Once a missing level has no "/" left, substring(0, -1) throws
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    protected void mkdirIfNotExists(String directory, ChannelSftp sftp) {
        try {
            sftp.ls(directory);
        } catch (Exception e) {
            // Directory is missing: create its parent first, then the directory itself
            try {
                mkdirIfNotExists(directory.substring(0, directory.lastIndexOf("/")), sftp);
                sftp.mkdir(directory);
                logger.info("made dir: " + directory);
            } catch (SftpException e1) {
                throw new RuntimeException("Error making dir: " + directory, e1);
            }
        }
    }

    protected void chgDir(String remoteDir, ChannelSftp sftp) {
        try {
            sftp.cd(remoteDir);
        } catch (SftpException e) {
            throw new RuntimeException("Error changing dir to : " + remoteDir, e);
        }
    }

    protected void mv(String original, String destination, ChannelSftp sftp) {
        try {
            sftp.rename(original, destination);
            logger.info("move dir " + original + " to " + destination);
        } catch (Exception e) {
            throw new RuntimeException("Error move dir: " + original + " to " + destination, e);
        }
    }

    /**
     * Changes into remoteDirectory and stores the file under its local base name, so the channel
     * stays in remoteDirectory afterwards; the input stream is closed in finally even when put
     * fails.
     */
    protected void upload(String remoteDirectory, String uploadFile, ChannelSftp sftp) {
        try {
            sftp.cd(remoteDirectory);
            File file = new File(uploadFile);
            FileInputStream fis = new FileInputStream(file);
            try {
                sftp.put(fis, file.getName());
            } finally {
                fis.close();
            }
            logger.info("file: " + uploadFile + " uploaded to " + remoteDirectory);
        } catch (Exception e) {
            throw new RuntimeException("Error uploading file: " + uploadFile + " to " + remoteDirectory, e);
        }
    }

    /**
     * The local folder's own name becomes a new level on the remote side, e.g. remoteDirectory
     * "/data" with uploadFolder "/tmp/reports" copies its whole tree into "/data/reports".
     */
    protected void uploadFolder(String remoteDirectory, String uploadFolder, ChannelSftp sftp) {
        logger.info("Start uploading folder: " + uploadFolder + " to " + remoteDirectory);
        String remoteUploadFolder = remoteDirectory + "/" + new File(uploadFolder).getName();
        mkdirIfNotExists(remoteUploadFolder, sftp);
        try {
            doUploadFolder(remoteUploadFolder, uploadFolder, sftp);
        } catch (Exception e) {
            throw new RuntimeException("Error uploading folder: " + uploadFolder + " to " + remoteDirectory, e);
        }

    }

    private void doUploadFolder(String remoteUploadFolder, String uploadFolder, ChannelSftp sftp) {
        // Needed for the subdirectories reached by the recursive call below, whose remote
        // counterparts may not exist yet.
        mkdirIfNotExists(remoteUploadFolder, sftp);
        File dir = new File(uploadFolder);
        // listFiles returns null when the path is not a readable directory, so the loop throws and
        // uploadFolder reports it as a folder upload error.
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                upload(remoteUploadFolder, file.getPath(), sftp);
            } else {
                doUploadFolder(remoteUploadFolder + "/" + file.getName(), file.getPath(), sftp);
            }
        }
    }

    /**
     * Creates or truncates localFile and streams the remote file into it; a relative remoteFile
     * resolves against the channel's current directory, which is why main calls chgDir first. On
     * failure the stream is closed quietly and the exception rethrown.
     */
    protected void download(String remoteFile, String localFile, ChannelSftp sftp) {
        FileOutputStream fos = null;
        try {
            File file = new File(localFile);
            fos = new FileOutputStream(file);
            sftp.get(remoteFile, fos);
            fos.close();
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            throw new RuntimeException("Error downloading file: " + remoteFile, e);
        }
    }

    /**
     * Returns bare names, not paths; names starting with "." are skipped, which drops the "." and
     * ".." entries as well as hidden files. On error the list may be empty or partial, and no
     * exception reaches the caller.
     */
    protected List<String> listDir(String remoteDir, ChannelSftp sftp) {
        List<String> fileNameList = new ArrayList<String>();
        try {

            Vector<ChannelSftp.LsEntry> fileList = sftp.ls(remoteDir);
            for (ChannelSftp.LsEntry f : fileList) {
                if (!f.getFilename().startsWith(".")) {
                    fileNameList.add(f.getFilename());
                }
            }
        } catch (Exception e) {
            logger.error("error occurs while listing dir " + remoteDir);
            e.printStackTrace();
        }
        return fileNameList;
    }

    /**
     * Changes into directory and removes deleteFile relative to it, leaving the channel in that
     * directory.
     */
    protected void delete(String directory, String deleteFile, ChannelSftp sftp) {
        try {
            sftp.cd(directory);
            sftp.rm(deleteFile);
        } catch (Exception e) {
            throw new RuntimeException("Error deleting file: " + deleteFile, e);
        }
    }

    protected void deleteDir(String directory, ChannelSftp sftp) {
        try {
            sftp.rmdir(directory);
        } catch (Exception e) {
            throw new RuntimeException("Error deleting dir: " + directory, e);
        }
    }

    /**
     * connect is called outside the try block, so a connection failure propagates without the
     * finally running; once connected, the channel is always disconnected, whether doSftp returns
     * or throws.
     */
    public void sftp(String host, int port, String username, String password) {

        ChannelSftp sftp = connect(host, port, username, password);
        try {
            if(sftp!=null){
                doSftp(sftp);
            }
        } catch (Exception e) {
            throw new RuntimeException("doSftp error", e);
        } finally {
            disconnect(sftp);
        }
    }

    /**
     * Reads the remote file as UTF-8 and joins its lines with no separator, so content "a\nb\n"
     * comes back as "ab".
     */
    protected String readFile(String remoteFile, ChannelSftp sftp) {
        InputStream ins = null;
        StringBuilder builder = null;
        try {
            ins = sftp.get(remoteFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            if (ins != null) {
                ins.close();
            }
            return builder.toString();
        } catch (Exception e) {
            throw new RuntimeException("Error readFile: " + remoteFile, e);
        }
    }

    /**
     * Called once per sftp() call with a connected channel, which is disconnected after this
     * returns or throws; any exception is rewrapped as "doSftp error".
     */
    protected abstract void doSftp(ChannelSftp sftp) throws Exception;

    /**
     * Demo: connects to the host named by the cms.host system property (default localhost) on port
     * 22 and downloads every non-hidden file of one remote directory into java.io.tmpdir.
     */
    public static void main(String[] args) {
        String host = System.getProperty("cms.host", "localhost");
        int port = 22;
        String username = "cms";
        String password = "<password>";
        SftpHelper sftp = new SftpHelper() {
            @Override
            protected void doSftp(ChannelSftp sftp) {
                String remoteDir = "/opt/example/cms/workflow/history/process/1/1/708/";
                String localDir = System.getProperty("java.io.tmpdir");
                List<String> fileList = listDir(remoteDir, sftp);
                // Listing gives bare names, so the channel must be in remoteDir before each
                // download resolves them.
                chgDir(remoteDir, sftp);
                for (String f : fileList) {
                    System.out.println("downloading file: " + f);
                    download(f, localDir + File.separator + f, sftp);
                }
            }
        };

        try {
            sftp.sftp(host, port, username, password);
        } catch (Exception e) {
            // Only the message is printed, so the wrapped cause and stack trace are lost.
            System.out.println(e.getMessage());
        }
        System.out.println("Finished!");
    }
}
