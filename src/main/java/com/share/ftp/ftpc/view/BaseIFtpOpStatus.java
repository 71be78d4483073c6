/*
 * Adapts IFtpOpStatus by leaving four callbacks abstract (connect success, disconnect success,
 * disconnect failure and list success) and giving every other callback an empty body. A subclass
 * must handle those four and overrides only the other events it cares about. Events it doesn't
 * override are dropped silently.
 */
package com.share.ftp.ftpc.view;

import com.share.ftp.ftpc.FTPFile;
import com.share.ftp.utils.MyFile;

import java.io.File;
import java.util.List;

public abstract class BaseIFtpOpStatus implements IFtpOpStatus {
	@Override
	public abstract void ftpConnectSuccess();

	/**
	 * Connect failure is ignored by default even though connect success is required; override this
	 * method to learn why a connection failed.
	 */
	@Override
	public void ftpConnectFaile(String msg) { }

	@Override
	public abstract void ftpDisConnectSuccess();

	@Override
	public abstract void ftpDisConnectFaile(String msg);

	@Override
	public void ftpLoading() { }

	/**
	 * Redeclared abstract so the compiler forces every concrete subclass to supply a listing
	 * handler.
	 */
	@Override
	public abstract void ftpListSuccess(List<FTPFile> ftpFiles);

	@Override
	public void ftpListFaile(String msg) { }

	@Override
	public void ftpCwdSuccess() { }

	@Override
	public void ftpCwdFaile(String msg) { }

	@Override
	public void ftpDownloadSuccess(Boolean isFromService) { }

	@Override
	public void ftpDownloadFaile(String msg, Boolean isFromService) { }
	
	@Override
	public void ftpDownloadLoading(File downloadFile, Boolean isFromService, long downLoadFilePosition) { }

	@Override
	public void ftpOpenFaile(File openFile, String name, Boolean isFromService) { }

	@Override
	public void ftpOpenLoading(File openLocalFile, Boolean isFromService, long downLoadFilePosition) { }

	@Override
	public void ftpOpenSuccess(File openLocalFile, Boolean isFromService) { }

	@Override
	public void ftpUploadSuccess() { }

	@Override
	public void ftpUploadFaile(String msg) { }

	@Override
	public void ftpUploadLoading(MyFile uploadFile, Boolean isoverWrite) { }

	@Override
	public void ftpDeleteSuccess() { }

	@Override
	public void ftpDeleteFaile() { }

	@Override
	public void ftpPermissionSuccess(FTPFile ftpFile) { }

	@Override
	public void ftpTransferred(int what, long sbytes, long tbytes, Boolean isFromService) { }

	@Override
	public void ftpPermissionFaile(String remotePath) { }

	@Override
	public void ftpAbortedFaile(String msg) { }

	@Override
	public void ftpAborted(Boolean isSuccess) {}

}
