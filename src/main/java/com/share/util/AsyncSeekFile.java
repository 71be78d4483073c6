/*
 * Name suffixes grouped by kind. RxUtil keeps a non-empty file only if its name ends with an
 * allGenre entry, matched case-sensitively, so ".JPG" is not matched.
 */
package com.share.util;

public class AsyncSeekFile {

    public static final String[] allGenre = {
            ".png",".jpg", ".bmp", ".jpeg", ".gif", ".tiff" ,".pdf",".doc",".docx",".xls",".xlsx",".ppt",".pptx", ".avi",".mp4",".wav",".flv",".rmvb",".mov",".apk"
    };

    public static final String[] videoGenre = {
            ".mp4"
    };

    public static final String[] photoGenre = {
            ".jpg",".png"
    };

    public static final String[] docGenre = {
            ".txt",".doc",".pdf"
    };

    public static final String[] txtGenre = {
            ".txt"
    };
}
