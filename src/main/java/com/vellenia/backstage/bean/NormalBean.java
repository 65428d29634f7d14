package com.vellenia.backstage.bean;

/** Reply envelope whose data is a string or null. */
public class NormalBean {
    private int status;
    private String message;
    private String data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
