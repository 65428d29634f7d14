/*
 * Wraps UserOperation requests for accounts, family members and health measurements, and turns
 * each server reply into a callback or a Handler message. Account methods build a ClientUser from
 * the phone and, except for registerSend, PRODUCT_ID and password, then pass it with a
 * RequestHeaderBack to UserOperation. The other methods parse the JSON reply with Gson and report
 * through CallBackString, CallBackObject, the constructor's DataCallBack or a Handler whose
 * Message.what values come from NetConstant. The Handler-based queries and the measurement uploads
 * judge success with FailureHandling, which accepts only 200. The remaining methods check the
 * parsed bean's status directly. The Context is kept only to show toasts.
 */
package com.vellenia.backstage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.vellenia.backstage.bean.FamilyInfoBean;
import com.vellenia.backstage.bean.NewMessageBean;
import com.vellenia.backstage.bean.NormalBean;
import com.vellenia.backstage.bean.UserInfoBean;
import com.vellenia.backstage.entity.ClientUser;
import com.vellenia.backstage.entity.clientUserInfo;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Implements NetConstant only to use its constants unqualified, such as PRODUCT_ID and the Handler
 * what codes.
 */
public class GetNetData implements NetConstant {
    /**
     * Used only as the Context for toasts shown from response and error callbacks.
     */
    private Context mContext;
    /**
     * Null when built with the one-argument constructor; only UsetLogout reads it, so logout needs
     * the two-argument constructor.
     */
    private DataCallBack dataCallBack;
    /**
     * Every network call is delegated to this instance; GetNetData only builds the inputs and
     * interprets the replies.
     */
    private UserOperation userOperation;
    /**
     * Shared Gson that the measurement methods use to read replies as untyped maps; the other
     * methods create a fresh Gson for each parse.
     */
    private Gson gson = new Gson();

    /**
     * Leaves dataCallBack null, which suits every method except UsetLogout.
     */
    public GetNetData(Context context) {
        userOperation = new UserOperation();
        mContext = context;
    }

    public GetNetData(Context context, DataCallBack dataCallBack) {
        //使用接口回调
        this.dataCallBack = dataCallBack;
        userOperation = new UserOperation();
        mContext = context;
    }

    /**
     * 用户登录
     */
    public void UsetLogin(final RequestHeaderBack requestHeaderBack, String phone, String password) {
        // The login payload carries the phone, the password and the fixed PRODUCT_ID;
        // requestHeaderBack is handed to UserOperation.PostLogin, which reports the header or the
        // error through it.
        ClientUser clientUser = new ClientUser();
        clientUser.setPhone(phone);
        clientUser.setProductId(PRODUCT_ID);
        clientUser.setPassword(password);
        userOperation.PostLogin(clientUser, requestHeaderBack);
    }

    /**
     * 用户登出
     */
    public void UsetLogout() {
        // Reports through dataCallBack in both branches, so this instance must have been built
        // with one.
        userOperation.PostLogout(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                Log.d("", "----------------------------" + "报错" + call.request());
                // The failure callback gets only the request id; the exception is printed, not
                // forwarded.
                dataCallBack.onCallBackFailed(id);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("", "----------------------------" + response);
                // The reply is parsed into a map only to log its message field; dataCallBack
                // receives the raw response text.
                Map map = new Gson().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                }.getType());
                Log.d("", "----------------------------" + map.get("message"));
                dataCallBack.onCallBackSuccessed(id, response);
            }
        });
    }

    /**
     * 用户注册
     */
    public void UsetRegister(String header, String phone, String password, String code, final RequestHeaderBack requestHeaderBack) {
        // Registration adds the verification code to the login-style payload; header goes to
        // UserOperation.Register unchanged.
        ClientUser clientUser = new ClientUser();
        clientUser.setPhone(phone);
        clientUser.setProductId(PRODUCT_ID);
        clientUser.setPassword(password);
        clientUser.setCode(code);
        userOperation.Register(header, clientUser, requestHeaderBack);
    }

    /**
     * 忘记密码
     */
    public void UsetForgot(String header, String phone, String password, String code, final RequestHeaderBack requestHeaderBack) {
        // Same payload as registration, here carrying the new password, sent to ForgetPassword.
        ClientUser clientUser = new ClientUser();
        clientUser.setPhone(phone);
        clientUser.setProductId(PRODUCT_ID);
        clientUser.setPassword(password);
        clientUser.setCode(code);
        userOperation.ForgetPassword(header, clientUser, requestHeaderBack);
    }

    /**
     * 注册验证
     */
    public void registerSend(String phone, final RequestHeaderBack requestHeaderBack) {
        // Only the phone is set for the code request; no product id or password goes with it.
        ClientUser clientUser = new ClientUser();
        clientUser.setPhone(phone);
        userOperation.registerSend(clientUser, requestHeaderBack);
    }

    //对象结果回调
    public interface CallBackObject {
        /**
         * GetClientUser passes a List of clientUserInfo as this Object.
         */
        void successCallback(Object resultBean);

        void failCallback(String message);
    }

    //字符串结果回调
    public interface CallBackString {
        /**
         * Receives a fixed literal or a user id, depending on the caller; failCallback gets either
         * a local text or the server's message.
         */
        void successCallback(String resultBean);

        void failCallback(String message);
    }

    /***
     * 创建家庭
     * */
    public void AddClientUser(ClientUser clientUser, String header, final CallBackString callBackString) {
        // Both 200 and 201 count as success; any other status sends the server's message to
        // failCallback, and transport errors send a fixed local text.
        userOperation.AddClientUser(clientUser, header, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                callBackString.failCallback("添加失败");
            }

            @Override
            public void onResponse(String response, int id) {
                NormalBean bean = new Gson().fromJson(response, NormalBean.class);
                if (bean.getStatus() == 200 || bean.getStatus() == 201) {
                    //创建成功
                    callBackString.successCallback("success");
                } else {
                    //创建失败，提示错误的原因
                    callBackString.failCallback(bean.getMessage());
                }
            }
        });
    }


    /***
     * 获取个人用户信息
     * */
    public void GetUserInfo(String header, final CallBackString callBackString) {
        // On status 200 the caller receives only the id from the user data, not the whole bean;
        // transport errors pass the exception's toString.
        userOperation.getUserInfo(header, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                callBackString.failCallback(e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                UserInfoBean bean = new Gson().fromJson(response, UserInfoBean.class);
                if (bean.getStatus() == 200) {
                    callBackString.successCallback(bean.getData().getId());
                } else {
                    callBackString.failCallback(bean.getMessage());
                }
            }
        });
    }


    /***
     * 查询当前逻辑用户的我的家庭成员列表
     * */
    public void GetClientUser(String header, int lastType, final CallBackObject callBackObject) {
        // lastType is passed to UserOperation unchanged, and the reply's member list is copied
        // field by field into clientUserInfo objects.
        userOperation.GetClientUser(header, lastType, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                callBackObject.failCallback("获取列表失败,请检查网络连接");
            }

            @Override
            public void onResponse(String response, int id) {
                // Only the status is checked before the loop; each member's fields are then read
                // from getData by index.
                FamilyInfoBean bean = new Gson().fromJson(response, FamilyInfoBean.class);
                if (bean.getStatus() == 200) {

                    // An exception while copying entries reaches failCallback.
                    try {
                        List<clientUserInfo> dataList = new ArrayList<>();
                        // An empty data list still counts as success and delivers an empty List.
                        for (int i = 0; i < bean.getData().size(); i++) {
                            clientUserInfo clientUserInfo = new clientUserInfo();
                            // Numeric ids are turned into text by string concatenation, so
                            // clientUserInfo holds them as Strings.
                            String id1 = bean.getData().get(i).getId() + "";
                            Integer age = bean.getData().get(i).getAge();
                            String name = bean.getData().get(i).getName();
                            Integer sex = bean.getData().get(i).getSex();
                            String uID = bean.getData().get(i).getUID() + "";
                            String createTime = bean.getData().get(i).getCreateTime();
                            String familyId = bean.getData().get(i).getFamilyId() + "";
                            clientUserInfo.setId(id1);
                            clientUserInfo.setAge(age);
                            clientUserInfo.setName(name);
                            clientUserInfo.setSex(sex);
                            clientUserInfo.setuID(uID);
                            clientUserInfo.setCreateTime(createTime);
                            clientUserInfo.setFamilyId(familyId);
                            dataList.add(clientUserInfo);
                        }
                        // The whole list is delivered in one call after the loop ends, never entry
                        // by entry.
                        callBackObject.successCallback(dataList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callBackObject.failCallback("获取列表失败");
                    }
                } else {
                    // A non-200 status skips the copy and forwards the server message.
                    callBackObject.failCallback(bean.getMessage());
                }
            }
        });
    }

    /*添加成员血压一条测量记录*/
    public void AddMemberBloodPressure(String userId, String header, String highValue, String lowValue, String level) {
        // Fire-and-forget upload: the outcome is only logged, and no callback reaches the caller.
        userOperation.AddMemberBloodPressure(userId, header, highValue, lowValue, level, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                // Parsed as an untyped map because only the status field is needed.
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                // Gson reads JSON numbers in an untyped map as Double, so status 200 arrives as
                // 200.0; toString gives "200.0", Float parses it and the cast yields 200 for
                // FailureHandling.
                int code1 = (int) Float.valueOf(userMap.get("status").toString()).floatValue();
                // Only 200 is logged as success; 201, 401, 403 and 404 also raise a toast inside
                // FailureHandling.
                if (FailureHandling(code1)) {
                    Log.d("添加一条成员血压信息成功", "-----" + response);
                } else {
                    Log.d("添加一条成员血压信息失败", "-----" + response);
                }
            }
        });
    }

    /*添加成员心率一条测量记录*/
    public void AddMemberHeartRate(String userId, String header, String rate) {
        // Same flow as the blood pressure upload, except that transport errors are logged.
        userOperation.AddMemberHeartRate(userId, header, rate, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("xinlv", e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                int code1 = (int) Float.valueOf(userMap.get("status").toString()).floatValue();
                if (FailureHandling(code1)) {
                    Log.d("添加一条成员心率信息成功", "-----" + response);
                } else {
                    Log.d("添加一条成员心率信息失败", "-----" + response);
                }
            }
        });
    }

    /*添加成员体温一条测量记录*/
    public void AddMemberThermoeter(String userId, String header, float tempValue, int level) {
        // tempValue and level are passed as numbers, unlike the string values of the other two
        // uploads.
        userOperation.AddMemberThermoeter(userId, header, tempValue, level, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("xinlv", e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                int code1 = (int) Float.valueOf(userMap.get("status").toString()).floatValue();
                if (FailureHandling(code1)) {
                    Log.d("添加一条成员体温信息成功", "-----" + response);
                } else {
                    Log.d("添加一条成员体温信息失败", "-----" + response);
                }
            }
        });
    }

    /** 查询指定成员最新一条测量数据
     * @param header 请求头Cookie
     * @param userId 用户id
     * @param handler Handler传递
     *                */
    public void GetFinalMeasurement(String header, String userId, final Handler handler) {
        // Reports only to handler: transport errors toast and send what 3, status 200 sends
        // FINALMEASUREMENT with the data object, and 204 sends what 6.
        userOperation.GetFinalMeasurement(header, userId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(mContext,"查询失败,请检查您的网络连接",Toast.LENGTH_SHORT).show();
                Message m1 = new Message();
                // The toast and the message both fire on transport failure; the message carries no
                // obj.
                m1.what = 3;
                handler.sendMessage(m1);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i("ii",response);
                // The reply is parsed twice: the map keeps data as a raw object for the handler,
                // and the bean supplies status and message.
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                NewMessageBean bean = new Gson().fromJson(response, NewMessageBean.class);
                int code = bean.getStatus();
                switch (code) {
                    case 200:
                        // Gson builds nested JSON objects in an untyped map as LinkedTreeMap, so
                        // this cast holds when data is an object.
                        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) userMap.get("data");
                        // A 200 reply without data sends no message at all.
                        if (data != null) {
                            Message m1 = new Message();
                            m1.what = FINALMEASUREMENT;
                            m1.obj = data;
                            handler.sendMessage(m1);
                        }
                        break;
                    case 204:
                        Message m2 = new Message();
                        m2.what = 6;
                        handler.sendMessage(m2);
                        break;
                    // Any other status forwards the server message as obj.
                    default:
                        Message m3 = new Message();
                        m3.obj = bean.getMessage();
                        m3.what = ERRORHANDLING;
                        handler.sendMessage(m3);

                }
            }
        });
    }


    /**
     *体温最新一条数据
     */
    public void GetFinalThermometer(String header, String userId, final Handler handler) {
        // Mirrors GetFinalMeasurement and posts under the same what codes, FINALMEASUREMENT
        // included.
        userOperation.GetFinalThermometer(header, userId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(mContext,"查询失败,请检查您的网络连接",Toast.LENGTH_SHORT).show();
                Message m1 = new Message();
                m1.what = 3;
                handler.sendMessage(m1);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i("ii",response);
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                NewMessageBean bean = new Gson().fromJson(response, NewMessageBean.class);
                int code = bean.getStatus();
                switch (code) {
                    case 200:
                        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) userMap.get("data");
                        if (data != null) {
                            Message m1 = new Message();
                            m1.what = FINALMEASUREMENT;
                            m1.obj = data;
                            handler.sendMessage(m1);
                        }
                        break;
                    case 204:
                        Message m2 = new Message();
                        m2.what = 6;
                        handler.sendMessage(m2);
                        break;
                    default:
                        Message m3 = new Message();
                        m3.obj = bean.getMessage();
                        m3.what = ERRORHANDLING;
                        handler.sendMessage(m3);
                }
            }
        });
    }

    /**
     *
     * 查询指定成员所有测量
     *
     */
    public void GetOverallData(String header, String userId, final Handler handler) {
        // Posts GETOVERALLDATA with the raw data value only for status 200; other statuses only
        // reach FailureHandling's toasts and transport errors only toast, so the handler hears
        // nothing on failure.
        userOperation.GetOverallData(header, userId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(mContext, "查询失败", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("response", "指定成员所有测量" + response);
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                int code = (int) Float.valueOf(userMap.get("status").toString()).floatValue();

                if (FailureHandling(code)) {
                    // Message.obtain reuses a pooled message, unlike the new Message used by the
                    // latest-measurement queries.
                    Message m1 = Message.obtain();
                    // data is left as Gson produced it, a list or a map depending on the reply's
                    // JSON.
                    m1.obj = userMap.get("data");
                    m1.what = GETOVERALLDATA;
                    handler.sendMessage(m1);
                }
            }
        });
    }



    /**
     *
     * 查询指定体温测量
     *
     */
    public void GetThermomerterAllData(String header, String userId,Date date, final Handler handler) {
        // The date is passed to UserOperation unchanged; the result is posted under
        // GETOVERALLDATA, the same code GetOverallData uses.
        userOperation.GetThermomerterAllData(header, userId,date, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(mContext, "查询失败", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("response", "指定成员所有测量" + response);
                Map<String, Object> userMap = gson.fromJson(response, Map.class);
                int code = (int) Float.valueOf(userMap.get("status").toString()).floatValue();

                if (FailureHandling(code)) {
                    Message m1 = Message.obtain();
                    m1.obj = userMap.get("data");
                    m1.what = GETOVERALLDATA;
                    handler.sendMessage(m1);
                }
            }
        });
    }

    /**
     * 删除我的家庭成员
     */
    public void DelectMember(String header, String[] ids, String familyId, final CallBackString callBackString) {
        // ids and familyId go to UserOperation unchanged; as in AddClientUser, 200 and 201 both
        // count as success and the success text is a fixed literal.
        userOperation.DelectMember(header, ids, familyId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                callBackString.failCallback("删除失败");
            }

            @Override
            public void onResponse(String response, int id) {
                NormalBean bean = new Gson().fromJson(response, NormalBean.class);
                if (bean.getStatus() == 200 || bean.getStatus() == 201) {
                    callBackString.successCallback("seccess");
                } else {
                    callBackString.failCallback(bean.getMessage());
                }
            }
        });
    }

    /**
     * 处理错误码
     */

    private boolean FailureHandling(int code) {
        // Returns true only for 200; 201, 401, 403 and 404 toast the code, 401 adds a re-login
        // prompt, and any other status returns false with no toast.
        switch (code) {
            case 200:
                return true;

            case 201:
                Toast.makeText(mContext, "201", Toast.LENGTH_SHORT).show();
                break;
            case 404:
                Toast.makeText(mContext, "404", Toast.LENGTH_SHORT).show();
                break;
            case 401:
                Toast.makeText(mContext, "401", Toast.LENGTH_SHORT).show();
                Toast.makeText(mContext, "请重新登录", Toast.LENGTH_SHORT).show();
                break;

            case 403:
                Toast.makeText(mContext, "403", Toast.LENGTH_SHORT).show();
                break;

        }
        return false;
    }


}
