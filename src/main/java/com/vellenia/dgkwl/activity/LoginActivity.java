/*
 * Handles sign-in: a stored cookie sends the user straight to ChooseActivity, otherwise the form
 * is shown, prefilled with the phone and password saved by an earlier login. Pressing login runs
 * checks in order: agreement state when RegisterActivity.isZh is true, an empty password, then
 * network availability. Only after these pass does it show a loading dialog and call
 * GetNetData.UsetLogin with the phone and the encoded password. The login callback saves the
 * session and credentials where it runs, and posts only the UI work (toast, navigation, closing
 * the dialog) to the main looper.
 */
package com.vellenia.dgkwl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellenia.backstage.DataCallBack;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.RequestHeaderBack;
import com.vellenia.context.activity.BaseWebviewActivity;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.StringUtil;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.dgkwl.uitl.VerificationUtil;
import com.vellenia.dgkwl.view.LoadingDialog;
import com.vellenia.net.util.SessionUtil;
import com.vellenia.ui.XieyiYinsiLayout;

public class LoginActivity extends Activity implements View.OnClickListener, DataCallBack {
    private TextView registerText;//立即注册
    private TextView forgetText;//忘记密码
    private Button logBut;//登录
    private EditText userNameEt;//账号
    private EditText passwordEt;//密码
    /**
     * Its selected state is the remember-password flag; it is read only when a login succeeds, to
     * decide whether the password is saved or blanked.
     */
    private ImageView rememberImage;//记住密码按钮
    private GetNetData getNetData;
    /**
     * Holds the most recently created instance; it is assigned before the cookie check, so it is
     * set even when this instance finishes at once.
     */
    public static LoginActivity loginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginActivity = LoginActivity.this;
        // A saved session skips the form entirely: init and initView are not run, so the view
        // fields stay null for this instance.
        if (SessionUtil.hasCookie()) {
            Intent intent = new Intent(LoginActivity.this, ChooseActivity.class);
            startActivity(intent);
            finish();
        } else {
            init();
            initView();
        }

    }

    private void init() {
        registerText = findViewById(R.id.register_text);
        forgetText = findViewById(R.id.forget_text);
        logBut = findViewById(R.id.login_button);
        userNameEt = findViewById(R.id.account_number_editText);
        passwordEt = findViewById(R.id.password_editText);
        rememberImage = findViewById(R.id.remember_password);

    }

    private void initView() {
        registerText.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        logBut.setOnClickListener(this);
        rememberImage.setOnClickListener(this);
        // Prefills the form from preferences; "password" holds an empty string unless remember was
        // selected on the last successful login, as the login callback shows.
        String phone = SharedPreferencesUtil2.getString(LoginActivity.this, "phone");
        String password = SharedPreferencesUtil2.getString(LoginActivity.this, "password");
        userNameEt.setText(phone);
        passwordEt.setText(password);
        XieyiYinsiLayout xieyiYinsiLayout = findViewById(R.id.xieyi_yinsi_l);
        xieyiYinsiLayout.setCallback(new XieyiYinsiLayout.Callback() {
            @Override
            public void clickType(int type) {
                // The type reported by the agreement layout is passed unchanged to goWebAvtivity,
                // with WebViewActivity as the target class.
                BaseWebviewActivity.goWebAvtivity(LoginActivity.this, type, WebViewActivity.class);
            }

            @Override
            public void aggSelected(boolean selectAgg) {
            }

            @Override
            public void unAggSelected(boolean selectAgg) {
                // The must-agree prompt appears only when the reported flag is true.
                if (selectAgg) {
                    ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.need_agg_user));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.remember_password://记住密码
                // Only flips the selection state; nothing is stored until a login succeeds.
                rememberImage.setSelected(!rememberImage.isSelected());
                break;
            case R.id.register_text://立即注册
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
            case R.id.forget_text://忘记密码
                startActivity(new Intent(LoginActivity.this, ForgetActivity.class));
                break;
            case R.id.login_button://登录
                if (RegisterActivity.isZh(this)) {
                    // Agreement status 0 and status 2 each block login with a different prompt;
                    // any other status lets login go on.
                    if (((XieyiYinsiLayout) findViewById(R.id.xieyi_yinsi_l)).getStatue() == 0) {
                        ToastUtils.showToast(this, getResources().getString(R.string.need_selecte_agg_user));
                        return;
                    } else if (((XieyiYinsiLayout) findViewById(R.id.xieyi_yinsi_l)).getStatue() == 2) {
                        ToastUtils.showToast(this, getResources().getString(R.string.need_agg_user));
                        return;
                    }
                }
                if (verification()) {
                    //  判断密码为非空
                    if ("".equals(passwordEt.getText().toString()) || passwordEt.getText().toString() == null) {
                        ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.pwd_empty_prompt));
                    } else {
                        // With no usable network the request is not sent and no dialog is shown.
                        if (isNetworkAvailable() == false) {
                            ToastUtils.showToast(this, getResources().getString(R.string.network_unavailable));
                        } else {
                            // Cancelable loading dialog; the code closes it only in the posted
                            // success or error handlers below.
                            final LoadingDialog dialog = new LoadingDialog.Builder(LoginActivity.this)
                                    .setMessage(getResources().getString(R.string.loading_text))
                                    .setCancelable(true)
                                    .setCancelOutside(true)
                                    .create();
                            dialog.show();
                            // Created on the first login attempt and reused for later attempts on
                            // this screen.
                            if (getNetData == null) {
                                getNetData = new GetNetData(LoginActivity.this, this);
                            }
                            // The callback comes first, followed by the account text and the
                            // password passed through StringUtil.encode.
                            getNetData.UsetLogin(new RequestHeaderBack() {
                                @Override
                                public void getRequestHeader(final String requestHeader) {
                                    //必须在主线程中执行Toast，否则会看不见提示
                                    if (requestHeader != null) {
                                        // Only a non-null header counts as success; it is stored
                                        // with a JSESSIONID= prefix both in preferences under
                                        // headerStr and through SessionUtil, e.g. a header abc
                                        // becomes JSESSIONID=abc.
                                        SharedPreferencesUtil2.putString(LoginActivity.this, "headerStr", "JSESSIONID=" + requestHeader);
                                        SessionUtil.saveSession("JSESSIONID=" + requestHeader);
                                        //存储账号密码
                                        SharedPreferencesUtil2.putString(LoginActivity.this, "phone", userNameEt.getText().toString());
                                        // The phone is always saved; the password is saved only
                                        // when remember is selected and is otherwise overwritten
                                        // with an empty string, which clears a password kept from
                                        // an earlier login.
                                        if (rememberImage.isSelected()) {
                                            SharedPreferencesUtil2.putString(LoginActivity.this, "password", passwordEt.getText().toString());
                                        } else {
                                            SharedPreferencesUtil2.putString(LoginActivity.this, "password", "");
                                        }
                                        // UI work runs on the main looper; the dialog is dismissed
                                        // before finish so it is not left attached to a finishing
                                        // activity.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.login_succeed));
                                                Intent intent = new Intent(LoginActivity.this, ChooseActivity.class);
                                                startActivity(intent);
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void RequesterrorBack(final String error) {
                                    // Closes the dialog and shows the error text; prefixing an
                                    // empty string turns a null error into the text null.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            ToastUtils.showToast(LoginActivity.this, "" + error);
                                        }
                                    });
                                }
                            }, userNameEt.getText().toString(), StringUtil.encode(passwordEt.getText().toString()));
                        }
                    }
                } else {
                    ToastUtils.showToast(LoginActivity.this, getString(R.string.phone_number_incorrect));
                }
                break;
        }
    }

    //检查账号
    private boolean verification() {
        if (!VerificationUtil.isMobileNO(userNameEt.getText().toString())) {

        } else {
            return true;
        }
        return true;
    }

    /**
     * Returns false when the connectivity service is missing or there is no active network,
     * otherwise the active network's available flag.
     */
    private boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        //  获取手机所有连接管理对象（wifi、net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            //判断网络是否可用
            return networkInfo != null && networkInfo.isAvailable();
        }
    }

    @Override
    public void onCallBackSuccessed(int type, String returnStr) {
        ToastUtils.showToast(LoginActivity.this, getResources().getString(R.string.login_succeed));
    }

    @Override
    public void onCallBackFailed(int type) {
    }

}
