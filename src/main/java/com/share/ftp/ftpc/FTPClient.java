package com.share.ftp.ftpc;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP client for the peers; the protocol is handled by Apache commons-net, in passive mode.
 * Failures are thrown as IOException carrying the server's reply.
 */
public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    public FTPClient() {
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(10000);
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void connect(String host) throws IOException {
        connect(host, FTP.DEFAULT_PORT);
    }

    public void connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            IOException e = failure();
            ftp.disconnect();
            throw e;
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        if (!ftp.login(user, password) || !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw failure();
        }
    }

    public void disconnect(boolean sendQuit) throws IOException {
        try {
            if (sendQuit) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    /**
     * Lists the current folder; type is the peer (0 Android, 1 PC, 3 iOS).
     */
    public FTPFile[] list(int type) throws IOException {
        return list(null, type);
    }

    /**
     * For an Android peer (type 0) a file's link is its full remote path and a folder's link the
     * folder it was listed in; other peers get no link.
     */
    public FTPFile[] list(String path, int type) throws IOException {
        org.apache.commons.net.ftp.FTPFile[] files = path == null ? ftp.listFiles() : ftp.listFiles(path);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw failure();
        }
        String folder = null;
        if (type == 0) {
            folder = path == null ? ftp.printWorkingDirectory() : path;
            // "/" becomes "", so links read "/name" rather than "//name".
            if (folder == null) {
                throw failure();
            } else if (folder.endsWith("/")) {
                folder = folder.substring(0, folder.length() - 1);
            }
        }
        List<FTPFile> list = new ArrayList<>();
        for (org.apache.commons.net.ftp.FTPFile file : files) {
            String name = file.getName();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            boolean dir = file.isDirectory();
            String link = folder == null ? null : dir ? folder : folder + "/" + name;
            list.add(new FTPFile(name, dir ? 1 : 0, link));
        }
        return list.toArray(new FTPFile[0]);
    }

    public void changeDirectory(String path) throws IOException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw failure();
        }
    }

    public void changeDirectoryUp() throws IOException {
        if (!ftp.changeToParentDirectory()) {
            throw failure();
        }
    }

    /**
     * Downloads remote into local, telling the listener started, transferred and completed, or
     * failed before the error is thrown.
     */
    public void download(String remote, File local, FTPDataTransferListener listener) throws IOException {
        try {
            InputStream in = ftp.retrieveFileStream(remote);
            if (in == null) {
                throw failure();
            }
            listener.started();
            try (InputStream is = in; OutputStream out = new FileOutputStream(local)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    listener.transferred(length);
                }
            }
            if (!ftp.completePendingCommand()) {
                throw failure();
            }
        } catch (IOException e) {
            listener.failed(e.getMessage());
            throw e;
        }
        listener.completed();
    }

    private IOException failure() {
        return new IOException(ftp.getReplyString());
    }
}
