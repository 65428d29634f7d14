/*
 * Registers a new account from a phone number or email, a verification code and a password.
 * Tapping the code text checks the account and, when no countdown is running, requests a code
 * through NetDataAuth. On success it keeps the session cookie in headerStr and starts a 30-second
 * countdown. The submit tap checks the agreement state for Chinese locales, then the fields, the
 * network and headerStr, and sends the encoded password with the code and account. Registration
 * success is routed through the handler, which saves the phone number and session and closes the
 * screen.
 */
package com.vellenia.dgkwl.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.vellenia.backstage.DataCallBack;
import com.vellenia.backstage.GetNetData;
import com.vellenia.context.activity.BaseWebviewActivity;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.StringUtil;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.dgkwl.uitl.VerificationUtil;
import com.vellenia.dgkwl.view.CountDownTextView;
import com.vellenia.dgkwl.view.LoadingDialog;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.api.NetDataAuth;
import com.vellenia.net.bean.ClientUserLoginVo;
import com.vellenia.net.util.SessionUtil;
import com.vellenia.ui.XieyiYinsiLayout;

import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends Activity implements View.OnClickListener, DataCallBack {

    /**
     * The account text is read again by the handler after registration succeeds, so it is the
     * field's value at that moment that gets saved, not the value that was sent.
     */
    private EditText accountNumberEt, authCodeEt, passwordEt;
    private Button submitBut;
    private GetNetData getNetData;//网络功能的接口
    private CountDownTextView verificationcodeText;
    /**
     * Null until a code request succeeds; submit refuses to register while it is null or empty,
     * and the success handler persists it under the key headerStr.
     */
    private String headerStr;//验证码请求成功后保存的会话信息
    private TextView backText;
    private LoadingDialog dialog;
    /**
     * Built when the activity is constructed, with this activity as its context; initView creates
     * from it the one dialog that both network calls show and that the fail callbacks, the code
     * success callback or the handler dismiss.
     */
    private LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this)
            .setCancelable(true)
            .setCancelOutside(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // init must run before initView, which attaches listeners to the views init looked up and
        // creates the dialog that onClick relies on.
        init();
        initView();
        // Passing this as the DataCallBack makes GetNetData results arrive in onCallBackSuccessed
        // and onCallBackFailed below.
        getNetData = new GetNetData(this, this);
    }

    /**
     * 根据ID获得实例对象
     */
    private void init() {
        accountNumberEt = (EditText) findViewById(R.id.account_number_editText);
        authCodeEt = (EditText) findViewById(R.id.auth_code_editText);
        passwordEt = (EditText) findViewById(R.id.password_editText);
        submitBut = (Button) findViewById(R.id.submit_button);
        verificationcodeText = (CountDownTextView) findViewById(R.id.auth_code_text);
        backText = (TextView) findViewById(R.id.back_text);

        XieyiYinsiLayout xieyiYinsiLayout = findViewById(R.id.xieyi_yinsi_l);
        xieyiYinsiLayout.setCallback(new XieyiYinsiLayout.Callback() {
            @Override
            public void clickType(int type) {
                // Forwards the tapped link type unchanged to BaseWebviewActivity, with
                // WebViewActivity given as the activity class to open.
                BaseWebviewActivity.goWebAvtivity(RegisterActivity.this, type, WebViewActivity.class);
            }

            @Override
            public void aggSelected(boolean selected) {
            }

            @Override
            public void unAggSelected(boolean selected) {
                // Only a true flag produces the prompt that the user agreement must be accepted.
                if (selected) {
                    ToastUtils.showToast(RegisterActivity.this, getResources().getString(R.string.need_agg_user));
                }
            }
        });
    }

    private void initView() {
        verificationcodeText.setOnClickListener(this);
        backText.setOnClickListener(this);
        submitBut.setOnClickListener(this);
        XieyiYinsiLayout xieyiYinsiLayout = findViewById(R.id.xieyi_yinsi_l);
        xieyiYinsiLayout.setCallback(new XieyiYinsiLayout.Callback() {
            @Override
            public void clickType(int type) {
                BaseWebviewActivity.goWebAvtivity(RegisterActivity.this, type, WebViewActivity.class);
            }

            @Override
            public void aggSelected(boolean selected) {
            }

            @Override
            public void unAggSelected(boolean selected) {
                if (selected) {
                    ToastUtils.showToast(RegisterActivity.this, getResources().getString(R.string.need_agg_user));
                }
            }
        });
        dialog = loadBuilder.create();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_code_text:
                // Verification accepts either a mobile number or an email address, so an email
                // also passes this check.
                if (!Verification()) {
                    ToastUtils.showToast(this, getString(R.string.phone_number_incorrect));
                } else if (verificationcodeText.getCountDownMillis() == 0) {
                    dialog.show();
                    new NetDataAuth().getCode(accountNumberEt.getText().toString().trim(), new AbsRequestBack<String>() {
                        @Override
                        public void requestSuccessBack(String s) {
                            super.requestSuccessBack(s);
                            // The cookie captured here is the session the registration request
                            // depends on; submit is blocked until it is set.
                            headerStr = SessionUtil.getCookie();
                            dialog.dismiss();
                            // 30000 ms gives the 30-second wait before another code can be
                            // requested.
                            verificationcodeText.setCountDownMillis(30000);
                            verificationcodeText.start();
                        }

                        @Override
                        public void requestFailAlway(String error) {
                            super.requestFailAlway(error);
                            dialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.back_text:
                finish();
                break;
            case R.id.submit_button:
                // The agreement check applies only when the first locale's language ends in zh;
                // other locales go straight to the field checks.
                if (RegisterActivity.isZh(this)) {
                    // Status 0 is treated as not selected and 2 as declined; any other value lets
                    // submission continue.
                    if (((XieyiYinsiLayout) findViewById(R.id.xieyi_yinsi_l)).getStatue() == 0) {
                        ToastUtils.showToast(this, getResources().getString(R.string.need_selecte_agg_user));
                        return;
                    } else if (((XieyiYinsiLayout) findViewById(R.id.xieyi_yinsi_l)).getStatue() == 2) {
                        ToastUtils.showToast(this, getResources().getString(R.string.need_agg_user));
                        return;
                    }
                }
                if (Verification()) {
                    String code = authCodeEt.getText().toString();
                    // The value is trimmed before the test, so whitespace-only input counts as
                    // empty.
                    if (code == null || "".equals(code.trim())) {
                        ToastUtils.showToast(this, getResources().getString(R.string.verification_empty));
                        return;
                    }
                    String pws = passwordEt.getText().toString();
                    if (pws == null || "".equals(pws.trim())) {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_empty_prompt));
                        return;
                    }
                    // The length counts the raw text, spaces included, so for example "ab cd "
                    // with six characters passes.
                    if (passwordEt.getText().toString().length() < 6) {
                        ToastUtils.showToast(this, getResources().getString(R.string.pwd_minlenght_prompt));
                        return;
                    }
                    // These two branches use break rather than return, which also just leaves the
                    // switch with the dialog not shown.
                    if (!isNetworkAvailable()) {
                        ToastUtils.showToast(this, getResources().getString(R.string.network_unavailable));
                        break;
                    } else if (headerStr == null || headerStr.equals("")) {
                        ToastUtils.showToast(this, getResources().getString(R.string.verification_code_first));
                        break;
                    } else {
                        dialog.show();
                        final ClientUserLoginVo regUserVo = new ClientUserLoginVo();
                        // Only the password goes through StringUtil.encode; the code and account
                        // are sent as trimmed plain text.
                        regUserVo.password = StringUtil.encode(passwordEt.getText().toString());
                        regUserVo.code = authCodeEt.getText().toString().trim();
                        regUserVo.contactKey = accountNumberEt.getText().toString().trim();
                        new NetDataAuth().regWithAll(regUserVo, new AbsRequestBack<JsonElement>() {
                            @Override
                            public void requestFailAlway(String error) {
                                super.requestFailAlway(error);
                                dialog.dismiss();
                            }

                            @Override
                            public void requestSuccessBack(JsonElement jsonElement) {
                                super.requestSuccessBack(jsonElement);
                                //发送消息
                                Message msg = new Message();
                                msg.what = 10;//注册成功
                                Bundle data = new Bundle();
                                msg.setData(data);
                                handler.sendMessage(msg);
                            }
                        });
                        break;
                    }
                } else {
                    ToastUtils.showToast(this, getString(R.string.phone_number_incorrect));
                }
                break;
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity; case 9 reads its message from the Bundle key error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 9:
                    dialog.dismiss();
                    String error = msg.getData().getString("error");
                    Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    dialog.dismiss();
                    // Stores the account as phone, an empty password, and the session cookie from
                    // the code request under headerStr.
                    SharedPreferencesUtil2.putString(RegisterActivity.this, "phone", accountNumberEt.getText().toString());
                    SharedPreferencesUtil2.putString(RegisterActivity.this, "password", "");
                    SharedPreferencesUtil2.putString(RegisterActivity.this, "headerStr", headerStr);
                    Toast.makeText(RegisterActivity.this, R.string.register_succeefully, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    /**
     * Returns true when the language of the first configured locale ends with zh, for example zh
     * itself; getLocales requires API level 24 or later.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage().toLowerCase();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * True when the untrimmed account text passes either VerificationUtil.isMobileNO or isEmail;
     * the code request trims the text before sending it, but this check does not.
     */
    private boolean Verification() {
        String USmobileNO = accountNumberEt.getText().toString();
        boolean istre = VerificationUtil.isMobileNO(USmobileNO);
        boolean isEmail = VerificationUtil.isEmail(USmobileNO);
        if (istre || isEmail) {
            return true;
        }
        return false;
    }


    /**
     * 判断网络是否可用
     *
     * @return true 可用 false 不可用
     */
    private boolean isNetworkAvailable() {
        // Returns false when the connectivity service is missing, when there is no active network,
        // or when the active network reports it is unavailable.
        Context context = getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {

                return true;
            }
        }
        return false;
    }


    /**
     * 网络请求成功的回调方法(接口中的)
     *
     * @param requestCode int类型 请求码
     * @param result      String类型 请求的返回数据
     */
    @Override
    public void onCallBackSuccessed(int requestCode, String result) {
        //返回数据解析
        Gson gson = new Gson();
        // Gson parses the reply into a generic Map, and it reads JSON numbers as Double, so only a
        // status sent as the string "200" matches below.
        Map<?, ?> map = gson.fromJson(result, Map.class);
        Object status = map.get("status");
        //判断返回数据是否正确
        if ("200".equals(status)) {
            ToastUtils.showToast(RegisterActivity.this, getResources().getString(R.string.register_succeefully));
        }
    }

    @Override
    public void onCallBackFailed(int requestCode) {

    }

}
