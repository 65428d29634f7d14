/*
 * Builds the account form requests on NetClient, all against one server session held by
 * SessionUtil. getCode starts that session without a cookie and stores the one the reply sets.
 * regWithAll then sends that cookie, so registration must follow getCode in the same session.
 */
package com.vellenia.net.api;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetClient;
import com.vellenia.net.NetInterface;
import com.vellenia.net.bean.ClientUserLoginVo;
import com.vellenia.net.util.SessionUtil;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.Response;

/** Account requests: verification code, registration, session check and logout. */
public class NetDataAuth {

    /** Asks for a code; the reply's session cookie is stored and handed to the callback. */
    public void getCode(String contactKey, AbsRequestBack<String> back) {
        FormBody form = new FormBody.Builder()
                .add("contactKey", contactKey)
                .add("productId", NetInterface.getProductId())
                .add("language", "zh_CN")
                .build();
        // Sent without a cookie, so the server starts a fresh session for this code.
        NetClient.send(NetClient.request("/sjtyApi/app/sendCode_1", false).post(form).build(), back,
                new NetClient.Converter<String>() {
                    @Override
                    public String convert(JsonElement data, Response response) {
                        List<String> cookies = response.headers("Set-Cookie");
                        if (!cookies.isEmpty()) {
                            // Keeps only the name=value part, so "SESSION=ab; Path=/" is saved as
                            // "SESSION=ab"; only the first Set-Cookie header is used.
                            SessionUtil.saveSession(cookies.get(0).split(";")[0]);
                        }
                        // Runs on OkHttp's thread; with no Set-Cookie header, whatever SessionUtil
                        // already holds is returned.
                        return SessionUtil.getCookie();
                    }
                });
    }

    /** Registers with the code sent to the session of getCode. */
    public void regWithAll(ClientUserLoginVo vo, AbsRequestBack<JsonElement> back) {
        FormBody form = new FormBody.Builder()
                .add("contactKey", vo.contactKey)
                .add("productId", NetInterface.getProductId())
                .add("password", vo.password)
                .add("code", vo.code)
                .build();
        NetClient.send(NetClient.request("/sjtyApi/app/register", true).post(form).build(), back, NetClient.DATA);
    }

    public void inspectToken(AbsRequestBack<JsonElement> back) {
        NetClient.send(NetClient.request("/sjtyApi/app/inspectToken", true).get().build(), back, NetClient.DATA);
    }

    /** Ends the session on the server, forgets it here and opens the login screen. */
    public void loginOut() {
        // The request and its cookie are built before SessionUtil.remove runs; with a null
        // callback its result is ignored.
        NetClient.send(NetClient.request("/sjtyApi/app/logout", true).post(new FormBody.Builder().build()).build(),
                null, NetClient.DATA);
        SessionUtil.remove();
        Application app = NetInterface.getApplication();
        if (NetInterface.getLoginActityClazz() != null) {
            Intent intent = new Intent(app, NetInterface.getLoginActityClazz());
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // drops the screens already open.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
        }
    }
}
