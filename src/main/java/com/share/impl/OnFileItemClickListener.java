/*
 * Receives the FTPClient together with a local and a remote path.
 */
package com.share.impl;

import com.share.ftp.ftpc.FTPClient;

/**
 * 文件中某个文件的点击事件
 */

public interface OnFileItemClickListener {
    void onItemClick(FTPClient ftpClient, String localPath, String remotePath);
}
