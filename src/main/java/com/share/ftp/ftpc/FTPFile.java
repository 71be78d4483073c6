package com.share.ftp.ftpc;

/**
 * An entry of a peer's folder listing.
 */
public class FTPFile {
    private String name;
    private int type;
    private String link;

    FTPFile(String name, int type, String link) {
        this.name = name;
        this.type = type;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    /**
     * 1 for a folder, 0 otherwise.
     */
    public int getType() {
        return type;
    }

    /**
     * Android peers only (else null): a file's full remote path, a folder's parent folder.
     */
    public String getLink() {
        return link;
    }
}
