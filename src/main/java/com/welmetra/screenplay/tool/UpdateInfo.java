/*
 * Mutable bean with no validation: each of the four fields is read and written only through its
 * own getter and setter, and defaults to 0, null or false until set.
 */
package com.welmetra.screenplay.tool;

/**
 * 更新描述：版本号、更新说明、下载地址、是否强制更新
 */
public class UpdateInfo {
    private int version;
    private String reborn;
    private String url;
    private boolean update;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getReborn() {
        return reborn;
    }

    public void setReborn(String reborn) {
        this.reborn = reborn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
