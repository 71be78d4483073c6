/*
 * Callback where begin() takes nothing and result() receives FTPFile entries.
 */
package com.share.impl;

import com.share.ftp.ftpc.FTPFile;

public interface OnFTPCallback {

    void begin();

    void result(FTPFile[] files);
}
