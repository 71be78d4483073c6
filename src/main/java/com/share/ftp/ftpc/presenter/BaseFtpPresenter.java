/*
 * Declares one factory method per FTP operation, each returning an FtpCmd that is only built, not
 * run, so the implementation decides where and when the command executes.
 */
package com.share.ftp.ftpc.presenter;

import com.share.ftp.ftpc.FTPFile;
import com.share.ftp.ftpc.model.FtpOperate.FtpCmd;

import java.io.File;

public interface BaseFtpPresenter {
	FtpCmd ftpConnect();
	
	FtpCmd ftpDisConnect();

	FtpCmd ftpList(String path);
	
	FtpCmd ftpChangeDir(String currentWord);
	
	FtpCmd ftpDameonConnector();

	FtpCmd ftpDownload(FTPFile file, String localPath, Boolean isReplace, Boolean isRecurr);
	
	FtpCmd ftpUpload(File file, Boolean isRecurr);
	
	FtpCmd ftpDelete(String remotePath);
	
	FtpCmd ftpCheckPermission(String remotePath, FTPFile ftpFile);
	
	FtpCmd ftpAborted();
}
