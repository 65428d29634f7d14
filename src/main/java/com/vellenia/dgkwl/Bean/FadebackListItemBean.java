package com.vellenia.dgkwl.Bean;

/** One feedback entry: the question, the reply (null until answered) and its time. */
public class FadebackListItemBean {
    private String context;
    private String processing;
    private String updateTime;

    public String getContext() {
        return context;
    }

    public String getProcessing() {
        return processing;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
