package com.share.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 打开文件
 */
public class OpenFileUtil {
    /**
     * Where a peer's files are kept once downloaded; RxUtil leaves this folder out of the local list.
     */
    public static final String FTP_DOWNLOAD_CACHE = Environment.getExternalStorageDirectory() + File.separator + "共享文件";

    // The extensions of AsyncSeekFile.allGenre, and text.
    private static final String[][] MIME_TYPES = {
            {".png", "image/png"}, {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".bmp", "image/bmp"},
            {".gif", "image/gif"}, {".tiff", "image/tiff"}, {".pdf", "application/pdf"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".avi", "video/x-msvideo"}, {".mp4", "video/mp4"}, {".wav", "audio/x-wav"}, {".flv", "video/x-flv"},
            {".rmvb", "application/vnd.rn-realmedia-vbr"}, {".mov", "video/quicktime"},
            {".apk", "application/vnd.android.package-archive"}, {".txt", "text/plain"}
    };

    /**
     * An ACTION_VIEW intent in a new task, typed by the file's extension; other files get any type.
     */
    public static Intent openFile(String path) {
        String type = "*/*";
        String lcPath = path.toLowerCase();
        for (String[] mime : MIME_TYPES) {
            if (lcPath.endsWith(mime[0])) {
                type = mime[1];
                break;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        return intent;
    }
}
