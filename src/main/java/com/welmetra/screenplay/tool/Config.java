/*
 * Stores app settings in a SharedPreferences file named after the package. Access goes through a
 * singleton that getSingle creates on first use. The constructor fills the static preferences and
 * editor fields that every getter and setter shares. Each getter returns a fixed default when its
 * key has never been written. Each setter calls commit right away, which writes to disk on the
 * calling thread.
 */
package com.welmetra.screenplay.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.welmetra.screenplay.App;

public class Config {
    private static SharedPreferences perf;
    /**
     * One editor is reused by every setter, so each commit also writes any edits still pending in
     * it.
     */
    private static SharedPreferences.Editor edit;
    private static Config config;
    /**
     * Evaluated once, when the singleton is built, so a launcher installed or removed later is not
     * seen.
     */
    private boolean hasLauncher = AppCheck.checkHasQMLauncher(App.getApp());

    //机顶盒别名
    private static String BOX_NAME = "box_name";
    //自定义机顶盒别名
    private static String CUSTOM_BOX_NAME = "custom_box_name";
    //机顶盒别名 下标
    private String BOX_NAME_INDEX = "box_name_index";
    //名称索引
    private static String INDEX_NAME = "index_name";
    //发布模式
    private static String MODEL = "model";
    //安全模式
    private static String SAFE = "safe";
    //安全模式密码
    private static String PASSWORD = "password";
    //只发送信息
    private static String SEND_ONLY = "send_only";
    //发送组播
    private static String SEND_GROUP = "send_group";
    //发送地址
    private static String SEND_ADDRESS = "send_address";
    //是否为正式版
    private static String IS_SHOW = "is_show";
    //设备授权状态
    private static String DEVICE_AUTHORIZATION = "authorization";
    //radiogroup 选中项
    private static String CHECKEDID = "checkedid";

    private static String PLAY_RECOR_STRING = "playRecorString";

    public static Config getSingle() {
        if (config == null) {
            synchronized (Config.class) {
                if (config == null) {
                    config = new Config();
                }
            }
        }
        return config;
    }

    private Config() {
        perf = App.getApp().getSharedPreferences(App.getApp().getPackageName(), Context.MODE_PRIVATE);
        edit = perf.edit();
    }

    public void setRadioChecked(int id) {
        edit.putInt(CHECKEDID, id);
        edit.commit();
    }

    public int getRadioChecked() {
        // Returns -1 when nothing has been saved.
        return perf.getInt(CHECKEDID, -1);
    }

    //默认名称
    public String getDeviceName() {
        // The custom name is used only when no launcher was detected and the custom name is not
        // empty. Otherwise the stored default is used, which falls back to Build.MANUFACTURER.
        if (!hasLauncher && !TextUtils.isEmpty(Config.getSingle().getCustomDeviceName())) {
            return Config.getSingle().getCustomDeviceName();
        }
        return Config.getSingle().getDefaultDeviceName();
    }

    public void setDefaultDeviceName(String name) {
        edit.putString(BOX_NAME, name);
        edit.commit();
    }

    public String getDefaultDeviceName() {
        return perf.getString(BOX_NAME, Build.MANUFACTURER);
    }

    //存取名称
    public String getCustomDeviceName() {
        return perf.getString(CUSTOM_BOX_NAME, "");
    }

    //存取名称
    public void setCustomDeviceName(String name) {
        edit.putString(CUSTOM_BOX_NAME, name);
        edit.commit();
    }

    //产品编号
    public int getBoxIndex() {
        // Returns 1 when nothing has been saved.
        return perf.getInt(INDEX_NAME, 1);
    }

    public void setBoxIndex(int index) {
        edit.putInt(INDEX_NAME, index);
        edit.commit();
    }

    //发布模式
    public void setModel(int model) {
        edit.putInt(MODEL, model);
        edit.commit();
    }

    public int getModel() {
        return perf.getInt(MODEL, 0);
    }

    //安全模式
    public boolean getSafe() {
        return perf.getBoolean(SAFE, false);
    }

    public void setSafe(boolean isSafe) {
        edit.putBoolean(SAFE, isSafe);
        edit.commit();
    }

    //安全模式密码
    public String getPassword() {
        return perf.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        edit.putString(PASSWORD, password);
        edit.commit();
    }

    //发送信息
    public boolean getSendOnly() {
        return perf.getBoolean(SEND_ONLY, false);
    }

    public void setSendOnly(boolean sendOnly) {
        edit.putBoolean(SEND_ONLY, sendOnly);
        edit.commit();
    }

    //发送组播
    public boolean getSendGroup() {
        return perf.getBoolean(SEND_GROUP, false);
    }

    public void setSendGroup(boolean sendGroup) {
        edit.putBoolean(SEND_GROUP, sendGroup);
        edit.commit();
    }

    //组播地址
    public String getSendAddress() {
        return perf.getString(SEND_ADDRESS, "224.224.224.224");
    }

    public void setSendAddress(String address) {
        edit.putString(SEND_ADDRESS, address);
        edit.commit();
    }

    //名称列表位置
    public int getNamePosition() {
        return perf.getInt(BOX_NAME_INDEX, 0);
    }

    public void setNamePosition(int position) {
        edit.putInt(BOX_NAME_INDEX, position);
        edit.commit();
    }

    //一码通二维码是否需要更新
    public void setUpdateQRCodeFlag(int flag) {
        edit.putInt(QR_CODE_FLAG, flag);
        edit.commit();
    }

    private static final String QR_CODE_FLAG = "qr_code_flag";

    //获取二维码更新标志 0 不更新 -1 及时更新（广告或者ROM更新后都需要立即更新）
    public int getUpdateQRCodeFlag() {
        return perf.getInt(QR_CODE_FLAG, 0);
    }

    public String DEVICE_MODEL = "device_model";

    //二维码点位 true 在左侧 false 在右侧
    public boolean getDeviceModel() {
        // The match is exact and case-sensitive. "AirPC-I", "SH-I" and "M1" give true; "AirPC-IL",
        // "SP-I", an unset value and any other string give false.
        String device = perf.getString(DEVICE_MODEL, "");
        if (device.equals("AirPC-I")) {  //I系列
            return true;
        } else if (device.equals("AirPC-IL")) {//其他设备
            return false;
        } else if (device.equals("SH-I")) {   //I系列
            return true;
        } else if (device.equals("SP-I")) {  //其他设备
            return false;
        } else if (device.equals("M1")) {    //M1
            return true;
        }
        return false;
    }

    public void setDeviceModel(String deviceModel) {
        edit.putString(DEVICE_MODEL, deviceModel);
        edit.commit();
    }

    //true 为list true为非正式版  false为正式版
    public void setIsShow(String isShow) {
        edit.putString(IS_SHOW, isShow);
        edit.commit();
    }

    public String getIsShow() {
        // The flag is stored as the text "true" or "false", not as a boolean, and reads "true"
        // until it is set.
        return perf.getString(IS_SHOW, "true");
    }


    //授权状态
    public void setAuthorization(boolean isAuthorization) {
        edit.putBoolean(DEVICE_AUTHORIZATION, isAuthorization);
        edit.commit();
    }

    public boolean isAuthorization() {
        // Reads false until setAuthorization stores a value.
        return perf.getBoolean(DEVICE_AUTHORIZATION, false);
    }

    //上次播放记录
    public void setPlayRecorString(String playRecorString) {
        // A null or empty record is ignored, so the earlier record stays, and this setter cannot
        // clear it.
        if (playRecorString == null || playRecorString.isEmpty()) return;
        edit.putString(PLAY_RECOR_STRING, playRecorString);
        edit.commit();
    }

    public String getPlayRecorString() {
        return perf.getString(PLAY_RECOR_STRING,"");
    }

}
