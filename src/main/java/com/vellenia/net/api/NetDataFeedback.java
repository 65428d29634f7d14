/*
 * Feedback requests through NetClient: add posts the text as the form field content, and getList
 * fetches the account's entries with a GET. Both deliver only the reply's data part to the given
 * callback.
 */
package com.vellenia.net.api;

import com.google.gson.JsonElement;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetClient;

import okhttp3.FormBody;

public class NetDataFeedback {

    public void add(String content, AbsRequestBack<JsonElement> back) {
        FormBody form = new FormBody.Builder().add("content", content).build();
        NetClient.send(NetClient.request("/sjtyApi/app/feedback/add", true).post(form).build(), back, NetClient.DATA);
    }

    /** Payload: the account's feedback [{context, processing, updateTime}], newest first. */
    public void getList(AbsRequestBack<JsonElement> back) {
        NetClient.send(NetClient.request("/sjtyApi/app/feedback/list", true).get().build(), back, NetClient.DATA);
    }
}
