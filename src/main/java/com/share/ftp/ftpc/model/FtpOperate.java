/*
 * Wraps one shared FTP client in command objects, each a Runnable inner class that performs a
 * single FTP action and reports success or failure to an IFtpOpStatus sink. Every command reads
 * the same enclosing client, device type and host, so they act on one connection and one remote
 * working directory: a CWD moves where later LIST, delete and upload run, and an upload changes
 * that directory itself. The device type string chooses the port, the list mode, the remote path
 * form and the upload folder. Downloads, opens and uploads attach a listener that turns the
 * client's transfer events into status callbacks with percent, remaining time and speed, and
 * removes local files left by a failed or aborted transfer.
 */
package com.share.ftp.ftpc.model;

import com.share.AppShare;
import com.share.ftp.ftpc.FTPAbortedException;
import com.share.ftp.ftpc.FTPClient;
import com.share.ftp.ftpc.FTPDataTransferException;
import com.share.ftp.ftpc.FTPDataTransferListener;
import com.share.ftp.ftpc.FTPException;
import com.share.ftp.ftpc.FTPFile;
import com.share.ftp.ftpc.FTPIllegalReplyException;
import com.share.ftp.ftpc.FTPListParseException;
import com.share.ftp.ftpc.view.IFtpOpStatus;
import com.share.ftp.ftps.Constans;
import com.share.ftp.utils.DiskPath;
import com.share.ftp.utils.FileReNameUtils;
import com.share.ftp.utils.MyFile;
import com.socks.library.KLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FtpOperate {
    private FTPClient mFTPClient;
    /**
     * Compared against "pc", "mac", "android" and "androidpad"; any other value takes the default
     * branch of each check. CmdConnect calls equals on it directly, so it must not be null there.
     */
    private String mDevicesType;
    private String mFtpHost;
    /**
     * Receives every outcome: a success call after the client call returns, or a failure call
     * carrying the exception message.
     */
    private IFtpOpStatus iFtpOpStatus;
    private static String TAG = "FtpOperate";

    public FtpOperate(FTPClient ftpClient, String mDevicesType, String mFtpHost, IFtpOpStatus status) {
        mFTPClient = ftpClient;
        this.mDevicesType = mDevicesType;
        this.mFtpHost = mFtpHost;
        iFtpOpStatus = status;
    }

    public class DameonFtpConnector extends FtpCmd {
        @Override
        public void run() {

        }
    }

    //连接ftp服务器
    public class CmdConnect extends FtpCmd {
        @Override
        public void run() {
            String errInfo = null;
            iFtpOpStatus.ftpLoading();
            try {
                if (mFTPClient.isConnected()) {
                    mFTPClient.disconnect(false);
                }
                if (mDevicesType.equals("pc")) {
                    mFTPClient.connect(mFtpHost);
                } else {
                    mFTPClient.connect(mFtpHost, Constans.PORT);
                }
                mFTPClient.login(Constans.USERNAME, Constans.PASSWORD);
                iFtpOpStatus.ftpConnectSuccess();
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            } catch (IllegalStateException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpConnectFaile(errInfo);
            }
        }
    }

    //断开ftp服务器连接
    public class CmdDisConnect extends FtpCmd {
        @Override
        public void run() {
            String errInfo = null;
            if (mFTPClient != null) {
                try {
                    // 在断开连接前先终止数据传送及连接尝试
                    mFTPClient.abortCurrentDataTransfer(true);
                    mFTPClient.abortCurrentConnectionAttempt();
                    if (mFTPClient.isConnected()) {
                        // 正常退出，期间等待服务器发征
                        mFTPClient.disconnect(true);
                        iFtpOpStatus.ftpDisConnectSuccess();
                    }
                } catch (IOException e) {
                    errInfo = e.getMessage();
                } catch (FTPIllegalReplyException e) {
                    errInfo = e.getMessage();
                } catch (FTPException e) {
                    errInfo = e.getMessage();
                }
                if (errInfo != null) {
                    iFtpOpStatus.ftpDisConnectFaile(errInfo);
                }
            }
        }
    }

    //获取文件目录列表
    public class CmdLIST extends FtpCmd {
        String fileSpec;
        List<FTPFile> mFileList = new ArrayList<FTPFile>();
        FTPFile[] ftpFiles;

        public CmdLIST(String fileSpec) {
            this.fileSpec = fileSpec;
        }

        @Override
        public void run() {
            String errInfo = null;
            try {
                // Android and androidpad devices are listed with mode 0 and every other type with
                // mode 1. CmdPermission uses the same choice so that both compare entries in the
                // same form.
                if ("android".equals(mDevicesType) || "androidpad".equals(mDevicesType)) {
                    ftpFiles = mFTPClient.list(fileSpec, 0);
                } else {
                    ftpFiles = mFTPClient.list(fileSpec, 1);
                }
                // The lock is the application object, so this append is serialised with any other
                // code that synchronises on that object.
                synchronized (AppShare.getApp()) {
                    mFileList.addAll(Arrays.asList(ftpFiles));
                }
                iFtpOpStatus.ftpListSuccess(mFileList);
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            } catch (FTPDataTransferException e) {
                errInfo = e.getMessage();
            } catch (FTPAbortedException e) {
                errInfo = e.getMessage();
            } catch (FTPListParseException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpListFaile(errInfo);
            }
        }
    }

    //获取文件夹权限
    public class CmdPermission extends FtpCmd {
        String fileSpec;
        FTPFile ftpFile;
        FTPFile[] ftpFiles;

        public CmdPermission(String fileSpec, FTPFile file) {
            this.fileSpec = fileSpec;
            ftpFile = file;
        }

        @Override
        public void run() {
            String errInfo = null;
            try {
                if ("android".equals(mDevicesType) || "androidpad".equals(mDevicesType)) {
                    ftpFiles = mFTPClient.list(fileSpec, 0);
                } else {
                    ftpFiles = mFTPClient.list(fileSpec, 1);
                }
                for (FTPFile file : ftpFiles) {
                    if (file.getName().equals(ftpFile.getName())) {
                        // Equal permits end the search at once. A mismatch flips the caller's
                        // value and keeps looping, so a second entry with the same name would flip
                        // it back.
                        if (file.getPermit().equals(ftpFile.getPermit())) {
                            KLog.d(TAG, "permitsame");
                            break;
                        } else {
                            // Only this one string turns into "allowDownload"; any other permit,
                            // including "allowDownload", becomes "forbidDownload-xtxk".
                            if (ftpFile.getPermit().equals("forbidDownload-xtxk")) {
                                ftpFile.setPermit("allowDownload");
                            } else {
                                ftpFile.setPermit("forbidDownload-xtxk");
                            }
                            KLog.d(TAG, "nosame");
                        }
                    }
                }
                iFtpOpStatus.ftpPermissionSuccess(ftpFile);
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            } catch (FTPDataTransferException e) {
                errInfo = e.getMessage();
            } catch (FTPAbortedException e) {
                errInfo = e.getMessage();
            } catch (FTPListParseException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpPermissionFaile(errInfo);
            }
        }
    }


    //改变当前工作文件夹
    public class CmdCWD extends FtpCmd {
        String path;

        public CmdCWD(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            String errInfo = null;
            try {
                mFTPClient.changeDirectory(path);
                iFtpOpStatus.ftpCwdSuccess();
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpCwdFaile(errInfo);
            }
        }
    }

    //取消下载
    public class CmdAborted extends FtpCmd {
        @Override
        public void run() {
            String errInfo = null;
            try {
                mFTPClient.abortCurrentDataTransfer(true);
                mFTPClient.abortCurrentConnectionAttempt();
                iFtpOpStatus.ftpAborted(false);
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpAbortedFaile(errInfo);
            }
        }
    }

    //删除目录或文件
    public class CmdDelete extends FtpCmd {
        String path;

        public CmdDelete(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            String errInfo = null;
            try {
                mFTPClient.deleteFile(path);
                iFtpOpStatus.ftpDeleteSuccess();
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpDeleteFaile();
            }
        }
    }

    //从FTP服务器下载或打开文件
    public class CmdDownload extends FtpCmd {
        File fileReName;
        FTPFile ftpFile;
        String pcDir;
        Boolean isDownload;//True为下在，False为打开
        Boolean isPic;

        public CmdDownload(FTPFile remotefile, String pcShareDir, Boolean isDownload, Boolean isPic) {
            ftpFile = remotefile;
            pcDir = pcShareDir;
            this.isDownload = isDownload;
            this.isPic = isPic;
        }

        @Override
        public void run() {
            String localDir = isDownload ? DiskPath.getParentRootPath() : DiskPath.getParentRootPathCache();
            String locaPath = localDir + File.separator + ftpFile.getName();
            // The remote name is joined onto a local directory, so a name such as "../x" would
            // point outside it. Such a name is reported as invalid before any file is created or
            // any transfer starts.
            if (!isInsideDir(localDir, locaPath)) {
                String nameErr = "Invalid file name: " + ftpFile.getName();
                if (isDownload) {
                    iFtpOpStatus.ftpDownloadFaile(nameErr, isPic);
                } else {
                    iFtpOpStatus.ftpOpenFaile(new File(locaPath), nameErr, isPic);
                }
                return;
            }
            // For a kept download, the target comes from fileDownReName on the joined path. An
            // open always writes straight to the cache path, so it reuses any earlier copy of the
            // same name.
            if (isDownload) {
                FileReNameUtils fileReNameUtils = new FileReNameUtils();
                fileReName = fileReNameUtils.fileDownReName(locaPath, locaPath);
            } else {
                fileReName = new File(locaPath);
            }
            String errInfo = null;
            String arg = ftpFile.getName();
            // The remote argument depends on the device type. By default it is the bare name, so
            // it resolves against the current remote directory. Android and androidpad use the
            // entry's link field instead. A "pc" device uses pcDir joined with the name, for
            // example "share" + separator + "a.txt".
            if ("android".equals(mDevicesType) || "androidpad".equals(mDevicesType)) {//如果是android，将名称转为目录
                arg = ftpFile.getLink();
            }
            if ("pc".equals(mDevicesType)) {
                arg = pcDir + File.separator + ftpFile.getName();
            }
            try {
                mFTPClient.download(arg, fileReName, new DownloadFTPDataTransferListener(ftpFile.getSize(), isDownload ? FtpOP.DOWNLOAD : FtpOP.OPEN, fileReName, isPic));
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            } catch (FTPDataTransferException e) {
                errInfo = e.getMessage();
            } catch (FTPAbortedException e) {
                errInfo = e.getMessage();
            }
            // When download throws, the failure callback fires first and then any partial local
            // file is deleted. The file passed to ftpOpenFaile may therefore no longer exist when
            // the sink reads it.
            if (errInfo != null) {
                if (isDownload) {
                    iFtpOpStatus.ftpDownloadFaile(errInfo, isPic);
                } else {
                    iFtpOpStatus.ftpOpenFaile(fileReName, errInfo, isPic);
                }
                if (fileReName.exists()) {
                    fileReName.delete();
                }
            }
        }
    }


    /**
     * Moves to a folder chosen by device type, creating it if needed, and then uploads the local
     * file under a name chosen by the server's reported status.
     */
    public class CmdUpload extends FtpCmd {
        private File file;
        private boolean isPic;//是否是图片
        private int ftpServerVersion = 0;

        public CmdUpload(File file, Boolean isPicture) {
            this.file = file;
            this.isPic = isPicture;
        }

        @Override
        public void run() {
            String errInfo = null;
            //先创建目录
            try {
                // A failed createDirectory is only printed, because the folder may already exist.
                // A failed changeDirectory is not caught here, so it ends the upload through the
                // outer catches.
                if ("pc".equals(mDevicesType) || "mac".equals(mDevicesType)) {
                    try {
                        mFTPClient.createDirectory("接收文件");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mFTPClient.changeDirectory("接收文件");
                } else if ("android".equals(mDevicesType) || "androidpad".equals(mDevicesType)) {
                    // The parent folder has to exist before the nested one can be made. If either
                    // create throws, the nested one is tried once more alone, which covers a
                    // parent that already existed.
                    try {
                        mFTPClient.createDirectory("renyiping");
                        mFTPClient.createDirectory("renyiping" + "/" + "Downloads");
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            mFTPClient.createDirectory("renyiping" + "/" + "Downloads");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    mFTPClient.changeDirectory("renyiping" + "/" + "Downloads");
                } else {
                    try {
                        mFTPClient.createDirectory("Downloads");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mFTPClient.changeDirectory("Downloads");
                }
                try {
                    //获取Ftp服务器性质
                    String[] status = mFTPClient.serverStatus();
                    if (status.length > 0) {
                        ftpServerVersion = Integer.parseInt(status[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ftpServerVersion = 0;
                }
                MyFile ftpfile;
                // A positive server value, or an Android device, sends the file under its own
                // name. Otherwise fileupReName is given the client so it can produce the name used
                // on the server.
                if (ftpServerVersion > 0) {
                    ftpfile = new MyFile(file.getPath());//仅仅创建
                } else {
                    if ("android".equals(mDevicesType) || "androidpad".equals(mDevicesType)) {
                        ftpfile = new MyFile(file.getPath());//仅仅创建
                    } else {
                        FileReNameUtils fileReNameUtils = new FileReNameUtils(mFTPClient);
                        ftpfile = fileReNameUtils.fileupReName(file.getPath(), 0, mDevicesType);//检查重名
                    }
                }
                // The local file's length is the listener's size, and the MyFile itself is its
                // local file, which started() later casts back to MyFile.
                mFTPClient.upload(ftpfile, new DownloadFTPDataTransferListener(file.length(), FtpOP.UPLOAD, ftpfile, isPic));
            } catch (FTPDataTransferException e) {
                errInfo = e.getMessage();
            } catch (FTPAbortedException e) {
                errInfo = e.getMessage();
            } catch (FTPException e) {
                errInfo = e.getMessage();
            } catch (IOException e) {
                errInfo = e.getMessage();
            } catch (FTPIllegalReplyException e) {
                errInfo = e.getMessage();
            }
            if (errInfo != null) {
                iFtpOpStatus.ftpUploadFaile(errInfo);
            }
        }
    }

    /**
     * Turns the client's transfer events into status calls for the operation it was built for. It
     * keeps a running byte count for progress, and startTime is taken when the listener is
     * constructed, not in started().
     */
    private class DownloadFTPDataTransferListener implements FTPDataTransferListener {
        private long fileSize = -1;
        private File localFile;

        private FtpOP ftpOP;
        private Boolean isPic;

        private long totolTransferred = 0;
        private long startTime;

        public DownloadFTPDataTransferListener(long size, FtpOP op, File file, Boolean isPic) {
            // The size must not be negative because transferred() divides by fileSize; an empty
            // file transfers no bytes, so transferred() is never called for it. This is an
            // unchecked exception, so the commands' catch blocks do not catch it and it leaves
            // run().
            if (size < 0)
                throw new RuntimeException("the size of file muset be larger than zero.");
            this.fileSize = size;
            ftpOP = op;
            localFile = file;
            this.isPic = isPic;
            startTime = System.currentTimeMillis();
        }

        @Override
        public void aborted() {
            // Only downloads and opens leave a local file to remove. An upload's local file is the
            // source and is kept.
            if (ftpOP == FtpOP.DOWNLOAD || ftpOP == FtpOP.OPEN) {
                if (localFile.exists()) {
                    localFile.delete();
                }
            }
            iFtpOpStatus.ftpAborted(isPic);
        }

        @Override
        public void completed() {
            if (ftpOP == FtpOP.DOWNLOAD) {
                iFtpOpStatus.ftpDownloadSuccess(isPic);
            } else if (ftpOP == FtpOP.OPEN) {
                iFtpOpStatus.ftpOpenSuccess(localFile, isPic);
            } else {
                iFtpOpStatus.ftpUploadSuccess();
            }
        }

        @Override
        public void failed(String errorInfo) {
            if (ftpOP == FtpOP.DOWNLOAD) {
                iFtpOpStatus.ftpDownloadFaile(errorInfo, isPic);
                if (localFile.exists()) {
                    localFile.delete();
                }
            } else if (ftpOP == FtpOP.OPEN) {
                iFtpOpStatus.ftpOpenFaile(localFile, errorInfo, isPic);
                if (localFile.exists()) {
                    localFile.delete();
                }
            } else {
                iFtpOpStatus.ftpUploadFaile(errorInfo);
            }
        }

        @Override
        public void started() {
            if (ftpOP == FtpOP.DOWNLOAD) {
                iFtpOpStatus.ftpDownloadLoading(localFile, isPic, fileSize);
            } else if (ftpOP == FtpOP.OPEN) {
                iFtpOpStatus.ftpOpenLoading(localFile, isPic, fileSize);
            } else {
                // The cast holds because CmdUpload passes a MyFile. An UPLOAD listener built with
                // a plain File would fail here.
                iFtpOpStatus.ftpUploadLoading((MyFile) localFile, isPic);
            }
        }

        @Override
        public void transferred(int length) {
            totolTransferred += length;
            long curtime = System.currentTimeMillis();
            // costtime is at least 1 ms, so the speed division below never divides by zero, even
            // for a chunk that arrives in the same millisecond as construction.
            long costtime = Math.max(curtime - startTime, 1);
            float rate = (float) totolTransferred / fileSize;

            long totalTime = System.currentTimeMillis() - startTime;
            // Remaining time is the elapsed time scaled by the untransferred share over the
            // transferred share. Example: 512 of 2048 bytes after 1000 ms gives rate 0.25 and
            // (0.75 / 0.25) × 1000 = 3000 ms.
            long totalTime_will = (long) (((float) (1 - rate)) / rate * totalTime);

            // The division runs in long integers, bytes per millisecond first. 2,048,000 bytes
            // over 1000 ms gives 2048, then 2048 × 1000 / 1024 = 2000 KB/s. Under 1000 bytes in
            // 1000 ms the first division is 0, so the reported speed is 0.
            long totalRate = (long) (totolTransferred / costtime * 1000 / 1024);
            iFtpOpStatus.ftpTransferred((int) (rate * 100), totalTime_will, totalRate, isPic);
        }

    }

    /**
     * Tells the listener which sink callbacks to use. OPEN differs from DOWNLOAD in passing the
     * local file on success and in the caller's choice of cache directory.
     */
    enum FtpOP {
        DOWNLOAD,
        UPLOAD,
        OPEN
    }

    /**
     * Each command is a non-static inner class, so it reads the enclosing instance's client,
     * device type, host and sink rather than holding its own copies.
     */
    public abstract class FtpCmd implements Runnable {
        @Override
        public abstract void run();
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." segments. A separator is then
     * added to the base before the prefix test. For example, a base of /a/b accepts /a/b/c but not
     * /a/bc, and it also rejects /a/b itself. Any IOException from canonicalisation counts as
     * outside, so the download is refused.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String basePath = new File(dir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
