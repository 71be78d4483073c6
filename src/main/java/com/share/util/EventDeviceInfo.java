/*
 * Carries an address, a numeric type, the combined device text and a flag. All four are set once
 * in the constructor and are read through getters only.
 */
package com.share.util;

public class EventDeviceInfo {
    //IP地址
    private String addres;
    //设备类型
    private int type;
    //设备信息，包含设备名称，IP，类型
    private String devicesInfo;
    private String flag;

    public EventDeviceInfo(String addres, int type, String devicesInfo, String flag) {
        this.addres = addres;
        this.type = type;
        this.devicesInfo = devicesInfo;
        this.flag = flag;
    }

    public String getAddres() {
        return addres;
    }


    public int getType() {
        return type;
    }


    public String getDevicesInfo() {
        return devicesInfo;
    }


    public String getFlag() {
        return flag;
    }
}
