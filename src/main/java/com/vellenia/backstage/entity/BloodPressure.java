/*
 * Read-only record filled by Gson from its field names; createTime stays the server's string and
 * is never parsed here.
 */
package com.vellenia.backstage.entity;

/** One blood-pressure record; level 1 low, 3 normal, 6 high. */
public class BloodPressure {
    private int highValue;
    private int lowValue;
    private int level;
    private String createTime;

    public int getHighValue() {
        return highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public int getLevel() {
        return level;
    }

    public String getCreateTime() {
        return createTime;
    }
}
