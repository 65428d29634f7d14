/*
 * Password reset screen: the user enters a phone number, requests a verification code, then
 * submits the code with a new password. Requesting a code calls registerSend, keeps the returned
 * header in headerStr and starts a 30-second countdown on the code button. Submitting requires
 * that header and passes it to UsetForgot along with the encoded password. Results come back
 * through a Handler as message codes 1, 9 and 10, which show toasts and dismiss the shared loading
 * dialog. On success the screen saves the session header and phone, clears the stored password and
 * finishes.
 */
package com.vellenia.dgkwl.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vellenia.backstage.DataCallBack;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.RequestHeaderBack;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.StringUtil;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.dgkwl.uitl.VerificationUtil;
import com.vellenia.dgkwl.view.CountDownTextView;
import com.vellenia.dgkwl.view.LoadingDialog;

import java.util.Map;

public class ForgetActivity extends Activity implements View.OnClickListener, DataCallBack {

    private EditText accountNumberEt;
    private EditText authCodeEt;
    private EditText passwordEt;
    private Button submitBut;
    private CountDownTextView verificationcodeText;
    private TextView backText;
    private LoadingDialog dialog;
    /**
     * Built when the field is initialised, with this activity as its context. The dialog itself is
     * created in initView, so initView must run before any click can show it.
     */
    private LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this).setCancelable(true).setCancelOutside(true);
    /**
     * Session header returned by the code request. It stays null until a code has been requested
     * successfully, and submit refuses to proceed without it.
     */
    private String headerStr;
    private GetNetData getNetData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        init();
        initView();
        // Created after the views are set up; the listeners that use it only fire on clicks, which
        // come after onCreate returns.
        getNetData = new GetNetData(this, this);
    }

    /**
     * 初始化
     */
    private void init() {
        accountNumberEt = findViewById(R.id.account_number_editText);
        // Pre-fills the phone number stored under "phone", which a successful reset on this screen
        // also writes.
        accountNumberEt.setText(SharedPreferencesUtil2.getString(this, "phone"));
        authCodeEt = findViewById(R.id.auth_code_editText);
        passwordEt = findViewById(R.id.password_editText);
        submitBut = findViewById(R.id.submit_button);
        verificationcodeText = findViewById(R.id.auth_code_text);
        backText = findViewById(R.id.back_text);
    }

    /**
     * 初始化数据
     */
    private void initView() {
        verificationcodeText.setOnClickListener(this);
        backText.setOnClickListener(this);
        submitBut.setOnClickListener(this);
        dialog = loadBuilder.create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.auth_code_text:
                //判断是否手机号
                if (!Verification()) {
                    ToastUtils.showToast(this, getString(R.string.phone_number_incorrect));
                    break;
                }
                // A request is sent only when getCountDownMillis returns 0; it is set to 30
                // seconds after each successful request, so taps during that time do nothing.
                if (verificationcodeText.getCountDownMillis() == 0) {
                    dialog.show();
                    getNetData.registerSend(accountNumberEt.getText().toString(), new RequestHeaderBack() {
                        @Override
                        public void getRequestHeader(String headerStr) {
                            // Saved on the activity so that the later submit sends the same
                            // session header.
                            ForgetActivity.this.headerStr = headerStr;
                            dialog.dismiss();
                            Message message = new Message();
                            message.what = 1;
                            // Message 1 lets the handler show the success toast on the thread it
                            // was created on.
                            handler.sendMessage(message);
                            // 30 * 1000 = 30000 ms, so the code button stays locked for 30
                            // seconds.
                            verificationcodeText.setCountDownMillis(30 * 1000);
                            verificationcodeText.start();
                        }

                        @Override
                        public void RequesterrorBack(final String error) {
                            // The error path posts to the main looper before touching the dialog
                            // and toast, so it does not depend on the thread that calls back.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    ToastUtils.showToast(ForgetActivity.this, "" + error);
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.back_text:
                finish();
                break;
            case R.id.submit_button:
                //判断是否手机号
                if (!Verification()) {
                    ToastUtils.showToast(this, getString(R.string.phone_number_incorrect));
                    break;
                }
                // The checks run in this order: phone, code present, password present, password
                // length, network, header. The first failure shows its toast and stops.
                // Editable.toString does not return null, so the emptiness test rests on the
                // trimmed text.
                if (authCodeEt.getText().toString() == null || "".equals(authCodeEt.getText().toString().trim())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.verification_empty));
                    break;
                }
                if (passwordEt.getText().toString() == null || "".equals(passwordEt.getText().toString().trim())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.pwd_empty_prompt));
                    break;
                }
                // Length is measured on the untrimmed text, so "  abc " (6 characters) passes even
                // though it holds only three letters.
                if (passwordEt.getText().toString().length() < 6) {
                    ToastUtils.showToast(this, getResources().getString(R.string.pwd_minlenght_prompt));
                    break;
                }
                //判断网络
                if (!isNetworkAvailable()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.network_unavailable));
                    break;
                }
                // headerStr is only set by a successful code request, so this blocks any submit
                // made before one.
                if (headerStr == null || "".equals(headerStr)) {
                    ToastUtils.showToast(this, getResources().getString(R.string.verification_code_first));
                    break;
                }
                dialog.show();
                // The password goes through StringUtil.encode before sending; the phone and code
                // are sent as typed.
                getNetData.UsetForgot(headerStr, accountNumberEt.getText().toString(), StringUtil.encode(passwordEt.getText().toString()), authCodeEt.getText().toString(), new RequestHeaderBack() {
                    @Override
                    public void getRequestHeader(String headerStr) {

                        // Stores the returned header as a JSESSIONID value, which HistoryActivity
                        // reads back as its request header, and overwrites the saved password with
                        // an empty string.
                        SharedPreferencesUtil2.putString(ForgetActivity.this, "headerStr", "JSESSIONID=" + headerStr);
                        SharedPreferencesUtil2.putString(ForgetActivity.this, "phone", accountNumberEt.getText().toString());
                        SharedPreferencesUtil2.putString(ForgetActivity.this, "password", "");
                        Message message = new Message();
                        message.what = 10;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void RequesterrorBack(String error) {
                        // The error text travels in the message bundle under "error"; the handler
                        // replaces a null error with the generic error string.
                        Message message = new Message();
                        message.what = 9;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", error);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                });

                break;
        }
    }

    /**
     * 判断是否手机号
     */
    private boolean Verification() {
        // Delegates to VerificationUtil.isMobileNO on the raw, untrimmed field text.
        if (VerificationUtil.isMobileNO(accountNumberEt.getText().toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断网络
     */
    private boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        if (connectivityManager == null) {
            return false;
        }
        // 获取当前活动的NetworkInfo对象
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    @Override
    public void onCallBackSuccessed(int which, String result) {
        Gson gson = new Gson();
        // Parses the result into a raw Map and shows the toast only when status equals the string
        // "200"; the which argument is ignored.
        Map map = gson.fromJson(result, Map.class);
        if ("200".equals(map.get("status"))) {
            ToastUtils.showToast(ForgetActivity.this, "Successfully modified");
        }
    }

    @Override
    public void onCallBackFailed(int which) {

    }

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs
     * there and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(ForgetActivity.this, R.string.get_code_secc, Toast.LENGTH_SHORT).show();
                    break;
                // Message 9 ends a failed submit: it shows the error text, or the generic error
                // string when none was given, and dismisses the dialog.
                case 9: {
                    String s = msg.getData().getString("error");
                    if (s == null) {
                        s = ForgetActivity.this.getString(R.string.error);
                    }
                    Toast.makeText(ForgetActivity.this, s, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
                break;
                // Message 10 ends a successful submit and closes the screen.
                case 10:
                    dialog.dismiss();
                    Toast.makeText(ForgetActivity.this, R.string.pwd_update_secc, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }

        }
    };

}
