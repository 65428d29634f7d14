package com.vellenia.backstage.entity;

/** One temperature record in °C; level 1 above the high bound, -1 below the low one, 0 normal. */
public class Temperature {
    private Float tempValue;
    private Integer level;
    private String createTime;

    public Float getTempValue() {
        return tempValue;
    }

    public Integer getLevel() {
        return level;
    }

    public String getCreateTime() {
        return createTime;
    }
}
