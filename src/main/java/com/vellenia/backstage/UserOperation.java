/*
 * Wraps the backend's account and health-data HTTP endpoints for the app. The login,
 * verification-code, registration and password-reset calls post form bodies through a new OkHttp
 * client each time, read the JSON reply themselves and answer through RequestHeaderBack:
 * getRequestHeader on success, RequesterrorBack with a message otherwise. The remaining calls send
 * JSON or query strings through OkHttpUtils and pass the raw reply to the caller's StringCallback.
 * registerSend returns a cookie string, and Register and ForgetPassword send their header argument
 * back as the Cookie header. Every URL is NetInterface.getHost() followed by a fixed path.
 */
package com.vellenia.backstage;

import android.util.Log;

import com.google.gson.Gson;
import com.vellenia.backstage.bean.NormalBean;
import com.vellenia.backstage.entity.ClientUser;
import com.vellenia.net.NetInterface;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UserOperation implements NetConstant {
    /**
     * Serialises the JSON bodies of the add calls and parses the reply in registerSend.
     * requestHeaderCallback makes its own instance instead.
     */
    private Gson gson=new Gson();

    /**
     * 登录
     *
     * @param clientUser
     * @param requestHeaderBack
     */
    public void PostLogin(ClientUser clientUser, RequestHeaderBack requestHeaderBack) {
        // The phone goes in contactKey, and productId is a fixed literal. This is the same literal
        // that Register, registerSend, ForgetPassword and GetClientUser use, whereas the JSON
        // calls use PRODUCT_ID.
        FormBody formBody = new FormBody.Builder()
                .add("contactKey", clientUser.getPhone())
                .add("productId", "1386974290075062273")
                .add("password", clientUser.getPassword())
                .build();
        Request request = new Request.Builder().url(NetInterface.getHost() + "//sjtyApi/app/login").post(formBody).build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below run off
        // the main thread. Implementers of RequestHeaderBack must switch threads themselves before
        // touching views.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any network or timeout failure ends here with a fixed message, so the caller
                // never sees the IOException.
                e.printStackTrace();
                requestHeaderBack.RequesterrorBack("登录失败，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so it can only be called once per
                // response.
                String result = response.body().string();
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    // Android's JSONObject.getString coerces a numeric status, so both 200 and
                    // "200" compare equal below. A missing status, message or data key throws and
                    // lands in the catch.
                    String stau = jsonResult.getString("status");
                    if (stau.equals("200") || stau.equals("201")) {
                        // Both 200 and 201 count as success here, and the data field is passed on
                        // as a string.
                        requestHeaderBack.getRequestHeader(jsonResult.getString("data"));
                    } else {
                        requestHeaderBack.RequesterrorBack(jsonResult.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    requestHeaderBack.RequesterrorBack("登录失败，请重试");
                }
            }
        });

    }

    /**
     * 登出
     *
     * @param callback
     */
    public void PostLogout(StringCallback callback) {
        // Posts an empty JSON body without a Cookie header. Success or failure is left entirely to
        // the caller's callback.
        OkHttpUtils
                .postString().url(NetInterface.getHost() + "/sjtyApi/app/logout")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content("")
                .build()
                .execute(callback);
    }

    /**
     * Adds the verification code to the login fields. header is sent as the Cookie so the server
     * can pair this request with the session in which the code was sent.
     */
    public void Register(String header, ClientUser clientUser, RequestHeaderBack requestHeaderBack) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("contactKey", clientUser.getPhone())
                .add("productId", "1386974290075062273")
                .add("password", clientUser.getPassword())
                .add("code", clientUser.getCode())
                .build();
        Log.e("hehe", clientUser.getPhone());
        Log.e("haha", "https://app.backend.example/sjtyApi/app/register");
        Request request = new Request.Builder().url(NetInterface.getHost() + "/sjtyApi/app/register").post(formBody).addHeader("Cookie", header).build();
        // The reply is handled by requestHeaderCallback, shared with ForgetPassword.
        mOkHttpClient.newCall(request).enqueue(requestHeaderCallback(requestHeaderBack));

    }

    /**
     * The reply of Register and ForgetPassword: the data on 200 or 201, else the server message.
     */
    private Callback requestHeaderCallback(final RequestHeaderBack requestHeaderBack) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures get the same fixed message as a parse failure below, so the two
                // cases look identical to the caller.
                requestHeaderBack.RequesterrorBack("操作异常，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("", result);
                Gson gson = new Gson();
                // Malformed JSON throws and an empty body gives null, which fails on getStatus;
                // both reach the error callback.
                try {
                    NormalBean normalBean = gson.fromJson(result, NormalBean.class);
                    // NormalBean holds status as an int, so the comparison is numeric rather than
                    // on strings as in PostLogin.
                    if (normalBean.getStatus() == 200 || normalBean.getStatus() == 201) {
                        requestHeaderBack.getRequestHeader(normalBean.getData());
                    } else {
                        requestHeaderBack.RequesterrorBack(normalBean.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    requestHeaderBack.RequesterrorBack("操作异常，请重试");
                }
            }
        };
    }

    /**
     * 注册时请求验证码
     *
     * @param clientUser
     * @param requestHeaderBack
     */
    public void registerSend(ClientUser clientUser, RequestHeaderBack requestHeaderBack) {
        // The form carries language fixed to zh_CN, and it has no password field.
        FormBody formBody = new FormBody.Builder()
                .add("contactKey", clientUser.getPhone())
                .add("productId", "1386974290075062273")
                .add("language", "zh_CN")
                .build();
        Request request = new Request.Builder().url(NetInterface.getHost() + "//sjtyApi/app/sendCode_1").post(formBody).build();
        // This is the only call with explicit timeouts. Connecting may take up to 10 s, but any
        // read stall over 5 s fails into onFailure.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requestHeaderBack.RequesterrorBack("操作异常，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                int status;
                try {
                    // Gson parses numbers in an untyped Map as Double. A status of 200 arrives as
                    // 200.0, its toString is "200.0", Float.valueOf parses that, and intValue
                    // gives 200 for the switch.
                    Map<String, Object> resultMap = gson.fromJson(result, Map.class);
                    // A missing "status" key gives null here and throws, as does a body that is
                    // not JSON; both reach the error callback.
                    status = Float.valueOf(resultMap.get("status").toString()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                    requestHeaderBack.RequesterrorBack("操作异常，请重试");
                    return;
                }
                // Any status other than 200 reaches the error callback with the bare code as the
                // message.
                switch (status) {
                    case 200: {
                        // On success the data passed back is the session cookie, not the body.
                        // Only the first Set-Cookie header is kept, cut at the first ';' to drop
                        // attributes. With "JSESSIONID=abc; Path=/" the result is
                        // "JSESSIONID=abc". Without a Set-Cookie header the code cannot be used, and
                        // the error callback runs.
                        List<String> headers = response.headers("Set-Cookie");
                        Log.e("headers", "headers==" + response.headers());
                        if (headers.size() > 0)
                            requestHeaderBack.getRequestHeader(headers.get(0).split(";")[0]);
                        else
                            requestHeaderBack.RequesterrorBack("操作异常，请重试");
                        break;
                    }
                    // Unlike PostLogin and requestHeaderCallback, 201 is an error for this call
                    // and is reported as the text "201".
                    case 201: {
                        requestHeaderBack.RequesterrorBack("201");
                        break;
                    }
                    case 401: {
                        requestHeaderBack.RequesterrorBack("401");
                        break;
                    }
                    case 403: {
                        requestHeaderBack.RequesterrorBack("403");
                        break;
                    }
                    case 404: {
                        requestHeaderBack.RequesterrorBack("404");
                        break;
                    }
                    default: {
                        requestHeaderBack.RequesterrorBack(String.valueOf(status));
                        break;
                    }
                }
            }
        });
    }

    /**
     * 忘记密码
     *
     * @param header
     * @param clientUser
     * @param requestHeaderBack
     */
    public void ForgetPassword(String header, ClientUser clientUser, RequestHeaderBack requestHeaderBack) {
        // Works like Register, except that the new password is sent under newPwd. The same Cookie
        // header and the same shared reply handling apply.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("contactKey", clientUser.getPhone())
                .add("productId", "1386974290075062273")
                .add("newPwd", clientUser.getPassword())
                .add("code", clientUser.getCode())
                .build();
        Request request = new Request.Builder().url(NetInterface.getHost() + "/sjtyApi/app/updatePwdByCode").post(formBody).addHeader("Cookie", header).build();
        mOkHttpClient.newCall(request).enqueue(requestHeaderCallback(requestHeaderBack));

    }

    /**
     * 添加居家用户
     *
     * @param clientUser
     * @param callback
     */
    public void AddClientUser(ClientUser clientUser, String header, StringCallback callback) {
        // Builds a JSON body that nests the whole ClientUser as Gson serialises it, alongside
        // PRODUCT_ID and the name copied from its info. If getClientUserInfo() returns null, this
        // throws before any request is sent.
        Map<String, Object> map = new HashMap<>();
        map.put("clientUser", clientUser);
        map.put("productId", PRODUCT_ID);
        map.put("name", clientUser.getClientUserInfo().getName());
        Log.d("", "" + gson.toJson(map));
        OkHttpUtils.postString()
                .addHeader("Cookie", header)
                .url(NetInterface.getHost() + "//sjtyApi/app/familyUser/addWithFimily")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(gson.toJson(map))
                .build()
                .execute(callback);
    }

    /**
     * 获取家庭用户列表
     *
     * @param header
     * @param subscript
     * @param callback
     */
    public void GetClientUser(String header, int subscript, StringCallback callback) {
        // subscript is sent as the lastType query value. An int needs no encoding, so the URL
        // stays well formed for any value.
        String url = NetInterface.getHost() + "//sjtyApi/app/familyUser/myFamilyUsers" + "?productId=1386974290075062273&lastType=" + subscript;
        OkHttpUtils.get()
                .addHeader("Cookie", header)
                .url(url)
                .build()
                .execute(callback);

    }

    /**
     * 获取个人信息
     *
     * @param header
     * @param callback
     */
    public void getUserInfo(String header, StringCallback callback) {
        // A plain GET whose only input is the cookie, which identifies whose info is returned.
        OkHttpUtils.get()
                .addHeader("Cookie", header)
                .url(NetInterface.getHost() + "//sjtyApi/app/clientUser/getSelfInfo")
                .build()
                .execute(callback);
    }

    /**
     * 添加血压数据
     *
     * @param userId
     * @param header
     * @param highvalue
     * @param lowvalue
     * @param level
     * @param callback
     */
    public void AddMemberBloodPressure(String userId, String header, String highvalue, String lowvalue, String level, StringCallback callback) {
        // The readings stay strings, so Gson writes them as JSON strings. For example, highvalue
        // "120" becomes "highValue":"120", not a number.
        Map<String, Object> map = new HashMap<>();
        map.put("highValue", highvalue);
        map.put("lowValue", lowvalue);
        map.put("level", level);
        map.put("productId", PRODUCT_ID);
        map.put("userId", userId);
        Log.e("xueya", map.toString());
        OkHttpUtils.postString()
                .addHeader("Cookie", header)
                .url(NetInterface.getHost() + "/sjtyApi/app/bloodPressure/add")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(gson.toJson(map))
                .build()
                .execute(callback);
    }

    /**
     * 添加心率数据
     *
     * @param userId
     * @param header
     * @param Rate
     * @param callback
     */
    public void AddMemberHeartRate(String userId, String header, String Rate, StringCallback callback) {
        // rate is likewise sent as a JSON string, next to PRODUCT_ID and userId.
        Map<String, Object> map = new HashMap<>();
        map.put("productId", PRODUCT_ID);
        map.put("rate", Rate);
        map.put("userId", userId);
        Log.e("xinlv", map.toString());
        OkHttpUtils.postString()
                .addHeader("Cookie", header)
                .url(NetInterface.getHost() + "//sjtyApi/app/heartRate/add")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(gson.toJson(map))
                .build()
                .execute(callback);
    }

    /**
     * 添加体温数据
     *
     * @param userId
     * @param header
     * @param tempValue
     * @param level
     * @param callback
     */
    public void AddMemberThermoeter(String userId, String header, float tempValue, int level, StringCallback callback) {
        // Here the values are primitives boxed into the map, so Gson writes them as JSON numbers.
        // For example, 36.5f becomes 36.5 and level 1 becomes 1.
        Map<String, Object> map = new HashMap<>();
        map.put("productId", PRODUCT_ID);
        map.put("tempValue", tempValue);
        map.put("level", level);
        map.put("userId", userId);
        Log.e("xinlv", map.toString());
        OkHttpUtils.postString()
                .addHeader("Cookie", header)
                .url(NetInterface.getHost() + "//sjtyApi/app/temperature/add")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(gson.toJson(map))
                .build()
                .execute(callback);
    }

    /**
     * 获取成员最后一次血压和心率
     *
     * @param header
     * @param userId
     * @param callback
     */
    public void GetFinalMeasurement(String header, String userId, StringCallback callback) {
        // userId is concatenated into the query as is, so it must already be URL-safe.
        String url = NetInterface.getHost() + "/sjtyApi/app/bloodPressure/userLastBloodPandHR" + "?userId=" + userId;
        OkHttpUtils.get()
                .addHeader("Cookie", header)
                .url(url)
                .build()
                .execute(callback);

    }

    /**
     * 获取最后一次体温
     *
     * @param header
     * @param userId
     * @param callback
     */
    public void GetFinalThermometer(String header, String userId, StringCallback callback) {
        // Same shape as GetFinalMeasurement, against the temperature path.
        String url = NetInterface.getHost() + "/sjtyApi/app/temperature/userLastTemperature" + "?userId=" + userId;
        OkHttpUtils.get()
                .addHeader("Cookie", header)
                .url(url)
                .build()
                .execute(callback);
    }

    /**
     * 获取总体数据
     *
     * @param header
     * @param userId
     * @param callback
     */
    public void GetOverallData(String header, String userId, StringCallback callback) {
        // The window covers the seven days before now. endTime is the current moment and startTime
        // is the same clock time seven calendar days earlier, both in the device's default time
        // zone. The formatted values contain a space and are concatenated without encoding.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -7);
        String endTime = simpleDateFormat.format(date);
        String startTime = simpleDateFormat.format(calendar.getTime());
        String url = NetInterface.getHost() + "/sjtyApi/app/bloodPressure/userBloodPandHRList" + "?userId=" + userId + "&startTime=" + startTime + "&endTime=" + endTime;
        OkHttpUtils.get()
                .addHeader("Cookie", header)
                .url(url)
                .build()
                .execute(callback);
    }

    /**
     * 获取体温详情
     *
     * @param header
     * @param userId
     * @param date
     * @param callback
     */
    public void GetThermomerterAllData(String header, String userId, Date date, StringCallback callback) {
        // Unlike GetOverallData, the window runs forward from the given date. startTime is that
        // date, and endTime is seven calendar days later at the same clock time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 7);
        String startTime = simpleDateFormat.format(date);
        String endTime = simpleDateFormat.format(calendar.getTime());
        String url = NetInterface.getHost() + "/sjtyApi/app/temperature/userTemperatureList" + "?userId=" + userId + "&startTime=" + startTime + "&endTime=" + endTime;
        OkHttpUtils.get()
                .addHeader("Cookie", header)
                .url(url)
                .build()
                .execute(callback);
    }

    /**
     * 删除成员
     *
     * @param header
     * @param ids
     * @param familyId
     * @param callback
     */
    public void DelectMember(String header, String[] ids, String familyId, StringCallback callback) {
        // Repeats the ids parameter once per id and leaves a trailing '&' for familyId to follow.
        // For example, {"a","b"} with family "f" gives "ids=a&ids=b&familyId=f", and an empty
        // array gives just "familyId=f".
        String idsData = "";
        for (int i = 0; i < ids.length; i++) {
            idsData += ("ids=" + ids[i]) + "&";
        }

        String url = NetInterface.getHost() + "//sjtyApi/app/familyUser/deleteByIds" + "?" + idsData + "familyId=" + familyId;
        Log.e("url", url);
        // The ids travel in the query string of a DELETE, which carries no body.
        OkHttpUtils.delete()
                .addHeader("Cookie", header)
                .url(url)
                .build().execute(callback);
    }
}
