/*
 * Sends an empty POST form to the account-deletion endpoint with NetClient's request flag set to
 * true, and hands the reply's data to back.
 */
package com.vellenia.net.api;

import com.google.gson.JsonElement;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetClient;

import okhttp3.FormBody;

public class NetDataClientUser {

    /** Deletes the logged-in account with its members and data. */
    public void deleteAccount(AbsRequestBack<JsonElement> back) {
        NetClient.send(NetClient.request("/sjtyApi/app/clientUser/deleteAccount", true)
                .post(new FormBody.Builder().build()).build(), back, NetClient.DATA);
    }
}
