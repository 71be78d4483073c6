/*
 * Plain data holder with no logic beyond field access and string formatting. The outer class
 * carries a result envelope: an int code, a message, a boolean flag, one typed nested DataBean
 * record and one untyped payload. The nested DataBean carries a device record of identifier
 * strings, several long time values, a signature string, a flag and a string-typed expiry. Each
 * field has a getter and setter that store and return the value unchanged with no validation, and
 * both toString methods concatenate every field in declaration order.
 */
package com.welmetra.screenplay.retrofit.entity;

import android.support.annotation.NonNull;

public class VipInfo {
    @Override
    public String toString() {
        // Builds the text by string concatenation, so a null message prints as the word null. The
        // data field is rendered through DataBean.toString, and datas prints through whatever
        // runtime type was assigned to it.
        return "VipInfo{" +
                "returnCode=" + returnCode +
                ", message='" + message + '\'' +
                ", data=" + data +
                ", datas=" + datas +
                ", status=" + status +
                '}';
    }
  

    /**
     * None of the outer fields has an initializer, so an instance that was never populated reports
     * code 0, status false and null for the three references.
     */
    private int returnCode;
    private String message;
    private DataBean data;
    /**
     * Declared as Object, so any value can be stored here, and callers must check and cast it
     * before use; only the accessors and toString touch it in this class.
     */
    private Object datas;
    private boolean status;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public Object getDatas() {
        return datas;
    }

    public void setDatas(Object datas) {
        this.datas = datas;
    }

    /**
     * The boolean getter uses the is prefix rather than get, which matters to any tool that maps
     * accessors to properties by that naming convention.
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Static nested class, so it can be created without an enclosing VipInfo instance and holds no
     * reference to one.
     */
    public static class DataBean {
        private int dmiId;
        private String dmiTerminalNumber;
        /**
         * Start and end times are raw longs; no unit, ordering check or relation between them is
         * enforced, so start may be set after end.
         */
        private long dmiMemberStarttime;
        private long dmiMemberEndtime;
        private String dmiWiredMac;
        private String dmiWirelessMac;
        private String dmiBluetoothMac;
        private String dmiSerialPort;
        private String dmiAndroidId;
        private String dmiSystemVersion;
        private String dmiEquipmentModel;
        /**
         * nowTime and localTime are two separate longs set independently; nothing here compares
         * them or derives one from the other.
         */
        private long nowTime;
        private long localTime;
        private String sign;
        /**
         * Explicitly initialized to false, which is also the Java default for a boolean field, so
         * a new instance reports false until setExceptionParameter is called.
         */
        private boolean exceptionParameter = false;
        /**
         * Held as a String, unlike the long time fields, so no parsing or format check happens on
         * assignment.
         */
        private String expireTime;

        /**
         * The NonNull annotation holds because string concatenation always yields a non-null
         * String, even when every reference field is null.
         */
        @NonNull
        @Override
        public String toString() {
            return "DataBean{" +
                    "dmiId=" + dmiId +
                    ", dmiTerminalNumber='" + dmiTerminalNumber + '\'' +
                    ", dmiMemberStarttime=" + dmiMemberStarttime +
                    ", dmiMemberEndtime=" + dmiMemberEndtime +
                    ", dmiWiredMac='" + dmiWiredMac + '\'' +
                    ", dmiWirelessMac='" + dmiWirelessMac + '\'' +
                    ", dmiBluetoothMac='" + dmiBluetoothMac + '\'' +
                    ", dmiSerialPort='" + dmiSerialPort + '\'' +
                    ", dmiAndroidId='" + dmiAndroidId + '\'' +
                    ", dmiSystemVersion='" + dmiSystemVersion + '\'' +
                    ", dmiEquipmentModel='" + dmiEquipmentModel + '\'' +
                    ", nowTime=" + nowTime +
                    ", localTime=" + localTime +
                    ", sign='" + sign + '\'' +
                    ", exceptionParameter=" + exceptionParameter +
                    ", expireTime='" + expireTime + '\'' +
                    '}';
        }

        public int getDmiId() {
            return dmiId;
        }

        public void setDmiId(int dmiId) {
            this.dmiId = dmiId;
        }

        public String getDmiTerminalNumber() {
            return dmiTerminalNumber;
        }

        public void setDmiTerminalNumber(String dmiTerminalNumber) {
            this.dmiTerminalNumber = dmiTerminalNumber;
        }

        public long getDmiMemberStarttime() {
            return dmiMemberStarttime;
        }

        public void setDmiMemberStarttime(long dmiMemberStarttime) {
            this.dmiMemberStarttime = dmiMemberStarttime;
        }

        public long getDmiMemberEndtime() {
            return dmiMemberEndtime;
        }

        public void setDmiMemberEndtime(long dmiMemberEndtime) {
            this.dmiMemberEndtime = dmiMemberEndtime;
        }

        public String getDmiWiredMac() {
            return dmiWiredMac;
        }

        public void setDmiWiredMac(String dmiWiredMac) {
            this.dmiWiredMac = dmiWiredMac;
        }

        public String getDmiWirelessMac() {
            return dmiWirelessMac;
        }

        public void setDmiWirelessMac(String dmiWirelessMac) {
            this.dmiWirelessMac = dmiWirelessMac;
        }

        public String getDmiBluetoothMac() {
            return dmiBluetoothMac;
        }

        public void setDmiBluetoothMac(String dmiBluetoothMac) {
            this.dmiBluetoothMac = dmiBluetoothMac;
        }

        public String getDmiSerialPort() {
            return dmiSerialPort;
        }

        public void setDmiSerialPort(String dmiSerialPort) {
            this.dmiSerialPort = dmiSerialPort;
        }

        public String getDmiAndroidId() {
            return dmiAndroidId;
        }

        public void setDmiAndroidId(String dmiAndroidId) {
            this.dmiAndroidId = dmiAndroidId;
        }

        public String getDmiSystemVersion() {
            return dmiSystemVersion;
        }

        public void setDmiSystemVersion(String dmiSystemVersion) {
            this.dmiSystemVersion = dmiSystemVersion;
        }

        public String getDmiEquipmentModel() {
            return dmiEquipmentModel;
        }

        public void setDmiEquipmentModel(String dmiEquipmentModel) {
            this.dmiEquipmentModel = dmiEquipmentModel;
        }

        public long getNowTime() {
            return nowTime;
        }

        public void setNowTime(long nowTime) {
            this.nowTime = nowTime;
        }

        public long getLocalTime() {
            return localTime;
        }

        public void setLocalTime(long localTime) {
            this.localTime = localTime;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public boolean isExceptionParameter() {
            return exceptionParameter;
        }

        public void setExceptionParameter(boolean exceptionParameter) {
            this.exceptionParameter = exceptionParameter;
        }

        public String getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(String expireTime) {
            this.expireTime = expireTime;
        }
    }
}
