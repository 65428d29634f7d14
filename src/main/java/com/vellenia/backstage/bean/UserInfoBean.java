/*
 * Gson reads this reply by field name; data is null when the reply carries no data object, so
 * getData().getId() needs a null check first.
 */
package com.vellenia.backstage.bean;

/** Reply of clientUser/getSelfInfo: {status, message, data: {id}}. */
public class UserInfoBean {
    private int status;
    private String message;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String id;

        public String getId() {
            return id;
        }
    }
}
