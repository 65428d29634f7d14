package com.vellenia.net.api;

import com.google.gson.JsonElement;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetClient;

import okhttp3.HttpUrl;

public class NetDataAd {

    /** Payload: ads of the last week newer than lastId (all when null), newest first. */
    public void getLastWeek(String lastId, int type, AbsRequestBack<JsonElement> back) {
        HttpUrl.Builder url = NetClient.url("/sjtyApi/app/ad/lastWeek").addQueryParameter("type", String.valueOf(type));
        if (lastId != null) {
            url.addQueryParameter("lastId", lastId);
        }
        NetClient.send(NetClient.request(url.build(), true).get().build(), back, NetClient.DATA);
    }
}
