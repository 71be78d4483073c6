/*
 * Private fields with no setters or constructor, so values arrive only by reflective filling.
 * Getters expose returnCode and data, while message and status have none.
 */
package com.welmetra.screenplay.retrofit.entity;

/**
 * Reply of devGetPayState.form: dmoTradingState 1 is paid, dmoTradingTime in ms.
 */
public class PayOrderInfo {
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
        private int dmoTradingState;
        private long dmoTradingTime;

        public int getDmoNumber() {
            return dmoNumber;
        }

        public int getDmoTradingState() {
            return dmoTradingState;
        }

        public long getDmoTradingTime() {
            return dmoTradingTime;
        }
    }
}
