package com.share.util;

/**
 * One entry of the file list: where it is (or will be) kept locally, and its path on the peer
 * (null for local files).
 */
public class ShareFile {
    private String localPath;
    private String remotePath;

    public ShareFile(String localPath, String remotePath) {
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }
}
