/*
 * FTPClient.download calls every method here except aborted.
 */
package com.share.ftp.ftpc;

/**
 * Progress of one download.
 */
public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed(String msg);
}
