/*
 * Declares the status listener that FtpOperatePresenter passes to the FtpOperate it creates. The
 * methods mostly come in success and failure pairs for each operation, plus loading and transfer
 * callbacks that carry a file, a Boolean flag and a long position or counts.
 */
package com.share.ftp.ftpc.view;

import com.share.ftp.ftpc.FTPFile;
import com.share.ftp.utils.MyFile;

import java.io.File;
import java.util.List;

public interface IFtpOpStatus {
	public void ftpConnectSuccess();
	
	public void ftpConnectFaile(String msg);
	
	public void ftpDisConnectSuccess();
	
	public void ftpDisConnectFaile(String msg);
	
	public void ftpLoading();
	
	public void ftpListSuccess(List<FTPFile> files);
	
	public void ftpListFaile(String msg);
	
	public void ftpCwdSuccess();
	
	public void ftpCwdFaile(String msg);
	
	public void ftpDownloadSuccess(Boolean isFromService);
	
	public void ftpDownloadFaile(String msg, Boolean isFromService);
		
	public void ftpDownloadLoading(File downloadFile, Boolean isFromService, long downLoadFilePosition);
	
	public void ftpOpenFaile(File openFile, String name, Boolean isFromService);

	public void ftpOpenLoading(File openLocalFile, Boolean isFromService, long downLoadFilePosition);

	public void ftpOpenSuccess(File openLocalFile, Boolean isFromService);

	public void ftpUploadSuccess();

	public void ftpUploadFaile(String msg);
	
	public void ftpUploadLoading(MyFile uploadFile, Boolean isoverWrite);
	
	public void ftpDeleteSuccess();
	
	/**
	 * Unlike the other failure callbacks, this one takes no message, so a listener cannot tell why
	 * a delete failed.
	 */
	public void ftpDeleteFaile();
	
	public void ftpPermissionSuccess(FTPFile ftpFile);
	
	public void ftpTransferred(int what, long sbytes, long tbytes, Boolean isFromService);
	
	/**
	 * Reports the path that failed the check instead of an error message.
	 */
	public void ftpPermissionFaile(String path);
	
	public void ftpAbortedFaile(String abortedFtpFiles);
	
	/**
	 * BaseIFtpOpStatus names this parameter isSuccess; implementations receive the same Boolean
	 * whatever name they give it.
	 */
	public void ftpAborted(Boolean isDownloadOrList);
	
	

}
