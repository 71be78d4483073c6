/*
 * Turns an OpType request into an FtpOperate command and submits it to this presenter's thread
 * pool, so the operation runs off the caller's thread. Each factory method builds a new inner
 * command bound to the single FtpOperate held here, so all commands share its client, host, port
 * and status listener. The shorter excuFtpOperate overloads fill unused arguments with null or
 * false and fall through to the six-argument dispatcher. Uploads are the exception and go through
 * their own File overload.
 */
package com.share.ftp.ftpc.presenter;

import com.share.AppShare;
import com.share.ftp.ftpc.FTPClient;
import com.share.ftp.ftpc.FTPFile;
import com.share.ftp.ftpc.model.FtpOperate;
import com.share.ftp.ftpc.model.FtpOperate.FtpCmd;
import com.share.ftp.ftpc.view.IFtpOpStatus;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds FtpOperate commands and runs them on a pool of 15 threads, so up to 15 operations can run
 * at once; idle threads end after 60 s, so a discarded presenter leaves none behind.
 */
public class FtpOperatePresenter implements BaseFtpPresenter {
	/**
	 * Created once in the constructor; every command built below is an inner instance of it, so
	 * they all work on the same FtpOperate state.
	 */
	private FtpOperate ftpOperate;
	private ExecutorService mThreadPool;
	/**
	 * Read by the constructor; field initializers run before the constructor body, so the pool is
	 * sized from this value.
	 */
	private int MAX_THREAD_NUMBER = 15;

	public enum OpType {
		DAMEON, LIST, CONNECT, DISCONNECT, CWD, DOWNLOAD, OPEN, UPLOAD, PERMISSION, ABORTED, DELETE
	}

	public FtpOperatePresenter(FTPClient mFtpClient, String host, String port, IFtpOpStatus iFtpOpStatus){
		ftpOperate = new FtpOperate(mFtpClient, host, port, iFtpOpStatus);
		// Core equals maximum, so the pool never grows past 15 threads; the LinkedBlockingQueue is
		// unbounded, so a 16th concurrent request waits in the queue instead of being rejected.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_THREAD_NUMBER, MAX_THREAD_NUMBER, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		mThreadPool = pool;
	}

	@Override
	public FtpCmd ftpConnect() {
		// Returns a fresh command on each call without running it; it runs only once an
		// excuFtpOperate overload passes it to execute.
		return ftpOperate.new CmdConnect();
	}

	@Override
	public FtpCmd ftpDisConnect() {
		return ftpOperate.new CmdDisConnect();
	}

	@Override
	public FtpCmd ftpList(String ftpPath) {
		return ftpOperate.new CmdLIST(ftpPath);
	}

	@Override
	public FtpCmd ftpChangeDir(String currentWord) {
		return ftpOperate.new CmdCWD(currentWord);
	}

	@Override
	public FtpCmd ftpDameonConnector() {
		return ftpOperate.new DameonFtpConnector();
	}

	@Override
	public FtpCmd ftpDownload(FTPFile file, String saveLocalPath, Boolean isReplace, Boolean isRecurr) {
		return ftpOperate.new CmdDownload(file, saveLocalPath, isReplace, isRecurr);
	}

	@Override
	public FtpCmd ftpUpload(File uploadFile, Boolean isCheck) {
		return ftpOperate.new CmdUpload(uploadFile, isCheck);
	}

	@Override
	public FtpCmd ftpDelete(String remotePath) {
		return ftpOperate.new CmdDelete(remotePath);
	}

	@Override
	public FtpCmd ftpCheckPermission(String remotePath, FTPFile ftpFile) {
		return ftpOperate.new CmdPermission(remotePath, ftpFile);
	}

	@Override
	public FtpCmd ftpAborted() {
		return ftpOperate.new CmdAborted();
	}


	/**
	 * The lock on the application object covers only building and queueing the command, not its
	 * execution, because execute returns as soon as the task is handed to the pool.
	 */
	public void excuFtpOperate(OpType op) {
		synchronized (AppShare.getApp()){
			excuFtpOperate(op, null);
		}
	}

	public void excuFtpOperate(OpType op, String path) {
		synchronized (AppShare.getApp()){
			excuFtpOperate(op, path, null);
		}
	}

	/**
	 * Passes a null save path and a null replace flag; only the DOWNLOAD branch reads those, so
	 * this overload serves the other ops.
	 */
	public void excuFtpOperate(OpType op, String path, FTPFile ftpFile) {
		synchronized (AppShare.getApp()) {
			excuFtpOperate(op, path, ftpFile, null, null);
		}
	}

	/**
	 * Only UPLOAD is acted on here; any other op passed to this overload is ignored. The Boolean
	 * becomes ftpUpload's second argument.
	 */
	public void excuFtpOperate(OpType op, File localFile, Boolean isCheckPermisson) {
		synchronized (AppShare.getApp()) {
			if (mThreadPool != null && !mThreadPool.isShutdown()) {
				if (op == OpType.UPLOAD)
					mThreadPool.execute(ftpUpload(localFile, isCheckPermisson));
			}
		}
	}

	/**
	 * Not synchronized, unlike the three shorter overloads; it only defaults isfromServer to false
	 * before dispatching.
	 */
	public void excuFtpOperate(OpType op, String path, FTPFile ftpFile, String saveLocalPath, Boolean isReplace) {
		excuFtpOperate(op, path, ftpFile, saveLocalPath, isReplace, false);
	}

	/**
	 * Submits exactly one command for DAMEON, CONNECT, DISCONNECT, LIST, CWD, DOWNLOAD,
	 * PERMISSION, ABORTED or DELETE. Any other op, UPLOAD included, submits nothing. Branches
	 * ignore the arguments they don't use; for example, LIST reads only path.
	 */
	public void excuFtpOperate(OpType op, String path, FTPFile ftpFile, String saveLocalPath, Boolean isReplace, Boolean isfromServer) {
		// A null or shut-down pool drops the request silently, with no callback.
		if (mThreadPool != null && !mThreadPool.isShutdown()) {
			if (op == OpType.DAMEON) {
				mThreadPool.execute(ftpDameonConnector());
			} else if (op == OpType.CONNECT) {
				mThreadPool.execute(ftpConnect());
			} else if (op == OpType.DISCONNECT) {
				mThreadPool.execute(ftpDisConnect());
			} else if (op == OpType.LIST) {
				mThreadPool.execute(ftpList(path));
			} else if (op == OpType.CWD) {
				mThreadPool.execute(ftpChangeDir(path));
			} else if (op == OpType.DOWNLOAD) {
				// isfromServer fills ftpDownload's last slot, so a download started through the
				// five-argument overload always gets false there.
				mThreadPool.execute(ftpDownload(ftpFile, saveLocalPath, isReplace, isfromServer));
			} else if (op == OpType.PERMISSION) {
				mThreadPool.execute(ftpCheckPermission(path, ftpFile));
			} else if (op == OpType.ABORTED) {
				mThreadPool.execute(ftpAborted());
			} else if (op == OpType.DELETE) {
				mThreadPool.execute(ftpDelete(path));
			}
		}
	}

}
