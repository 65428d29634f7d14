/*
 * One heart-rate record as Gson reads it: the rate and the server's time string.
 */
package com.vellenia.backstage.entity;

public class HeartRate {
    private int rate;
    private String createTime;

    public int getRate() {
        return rate;
    }

    public String getCreateTime() {
        return createTime;
    }
}
