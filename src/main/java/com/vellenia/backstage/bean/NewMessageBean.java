package com.vellenia.backstage.bean;

/** Status part of the "latest record" replies; their data object is read separately. */
public class NewMessageBean {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
