package com.welmetra.screenplay.retrofit.entity;

/**
 * Reply of devPay.form: the order number and the address its QR code carries.
 */
public class OrderInfo {
    private int returnCode;
    private String message;
    private DataBean data;
    private boolean status;

    public int getReturnCode() {
        return returnCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int dmoNumber;
        private String payUrl;

        public int getDmoNumber() {
            return dmoNumber;
        }

        public String getPayUrl() {
            return payUrl;
        }
    }
}
