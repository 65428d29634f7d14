/*
 * Runs the thermometer home screen. It finds and connects a BLE thermometer through BleManager2,
 * receives live readings through thermometerBack, and uploads them for the selected family member
 * once readings have stayed in range for a minute. Network results from GetNetData arrive as
 * Messages on the main-thread handler, which fills in the latest record and raises the warning
 * dialog. The low and high thresholds are kept in three places: the two ColorSeekBarViews,
 * SharedPreferences and the device, so a change from any one of them is written to the others.
 * Timers on the same handler turn a five-minute disconnection or out-of-range spell into a looping
 * warning sound, which stopMp3 silences.
 */
package com.vellenia.dgkwl.thermometer.activity;

import static android.content.ContentValues.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.entity.Temperature;
import com.vellenia.backstage.entity.clientUserInfo;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.DeviceConnectedBus2;
import com.vellenia.context.activity.BaseWebviewActivity;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.activity.FadebackActivity;
import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.activity.MemberActivity;
import com.vellenia.dgkwl.activity.WebViewActivity;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.ThermometerDevice;
import com.vellenia.dgkwl.device.imlp.ThermometerCommandCallback;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.dgkwl.view.BannerHelp;
import com.vellenia.dgkwl.view.ColorSeekBarView;
import com.vellenia.dgkwl.view.CustomView;
import com.vellenia.dgkwl.view.MySeekbar;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.api.NetDataAuth;
import com.vellenia.net.api.NetDataClientUser;
import com.vellenia.net.util.ContextUtil;
import com.vellenia.net.util.SessionUtil;
import com.youth.banner.Banner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for view clicks, scan and connect callbacks from BleApplication, the
 * measure seekbar and device commands, so all of those events land in this one instance and share
 * its fields.
 */
public class MainActivity extends Activity implements View.OnClickListener, BleApplication.ConnectedBack, MySeekbar.OnMySeekBarClick, ThermometerCommandCallback {

    private TextView leftText, titleText, rightText,
            nameText, timeText, substitutionText,timeText1,
            hintText, hintMessage, wendu_value,menu_power_tv;
    private ImageView hintIcon, bloodArrowsImage, memberImage;
    private Banner banner;
    /**
     * Stays true until the first member list load, so myId is set from the first member only once,
     * even when initView reruns.
     */
    private boolean first = true;
    /**
     * Request code for every MemberActivity launch from this screen; a RESULT_OK reply carries the
     * picked clientUserInfo.
     */
    public static final int SUBSTITUTION = 1000;
    /**
     * A RESULT_OK reply under this code only refetches the latest record for the current member.
     */
    public static final int ISCHANGE = 2000;
    private ColorSeekBarView colorSeekBarView;
    private MySeekbar mySeekbar;
    /**
     * Null whenever no thermometer is connected. ConnectionSucceed sets or clears it, and the
     * calls made outside ConnectionSucceed check it first.
     */
    private ThermometerDevice measureDevice = null;
    private AlertDialog.Builder builder, builder1;
    private AlertDialog alert = null, alert1 = null;
    /**
     * nowId and currentFamilyId follow the member being viewed; myId keeps the first member of the
     * initial load and is what message 6 falls back to.
     */
    private String nowId, currentFamilyId, myId;
    private String name = "";
    private RefreshLayout refreshLayout;
    /**
     * Auth header read from preferences in onCreate and passed unchanged to each GetNetData
     * request in this class.
     */
    private String header;
    private GetNetData getNetData;
    private List<clientUserInfo> userList = new ArrayList<>(), mylist = new ArrayList<>();
    private ColorSeekBarView lowSeekbar;
    private ColorSeekBarView highSeekbar;
    /**
     * Alarm thresholds are held in Celsius; getUnit converts them only for display. These defaults
     * are replaced in onCreate by saved values and later by the device's own settings.
     */
    private float lowValue = 36.2f;
    private float hiValue = 37.5f;
    /**
     * Minute stamp in the form yyyy-MM-dd HH:mm of the last upload. It is persisted, so after a
     * restart within the same minute an in-range reading is not uploaded a second time.
     */
    private String lastUploadMins = "";
    /**
     * Preference key under which lastUploadMins is saved and reloaded.
     */
    private final String lastUploadMinsKey = "lastUploadMinsKey";

    /**
     * Created by warnMp3 and released by stopMp3; non-null means the warning sound is looping.
     */
    MediaPlayer mediaPlayer;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header = SharedPreferencesUtil2.getString(MainActivity.this, "headerStr");
        // Loads the saved calibration value into a static field on ThermometerDevice before any
        // device connects; 0 when nothing is saved.
        ThermometerDevice.jiaozhun = SharedPreferencesUtil2.getFloat(MainActivity.this,ThermometerDevice.KEY_jiaozhun,0f);
        Log.i("tou", header == null ? "no header" : "header loaded");
        getNetData = new GetNetData(this);
        //设置屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_thermometer);

        // Saved state is loaded before init and initView because initView positions the threshold
        // bars from lowValue and hiValue.
        lastUploadMins = (String) SharedPreferencesUtil.getData(this, lastUploadMinsKey, "");
        lowValue = (float) SharedPreferencesUtil.getData(this, "lowValue", lowValue);
        hiValue = (float) SharedPreferencesUtil.getData(this, "hiValue", hiValue);

        ((BleApplication) getApplication()).setConnectedBack(this);
        init();
        initView();
        // The scan starts one second later, after init and initView have bound the views that the
        // scan and connect callbacks update.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanDevice();
            }
        }, 1000);
        handler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Binds the views used later. It must run before initView and before any BLE or network
     * callback touches these fields.
     */
    private void init() {

        leftText = (TextView) findViewById(R.id.left_text);
        titleText = (TextView) findViewById(R.id.title_text);
        rightText = (TextView) findViewById(R.id.right_text);
        nameText = (TextView) findViewById(R.id.name_text);
        timeText = (TextView) findViewById(R.id.time_text);
        timeText1 = (TextView) findViewById(R.id.time_tv);
        wendu_value = (TextView) findViewById(R.id.wendu_value);
        menu_power_tv = (TextView) findViewById(R.id.menu_power_tv);
        colorSeekBarView = (ColorSeekBarView) findViewById(R.id.heartbeat_seekbar);
        mySeekbar = (MySeekbar) findViewById(R.id.mySeekbar);
        mySeekbar.setValueTitle(getString(R.string.wendu));
        banner = (Banner) findViewById(R.id.banner);
        BannerHelp.setBanner(banner, this);
        bloodArrowsImage = (ImageView) findViewById(R.id.blood_arrows);
        substitutionText = (TextView) findViewById(R.id.substitution_text);
        memberImage = (ImageView) findViewById(R.id.image_yeye);
        mySeekbar.setTitleText(getString(R.string.un_device));
    }

    /**
     * Sets up the title bar, threshold bars, member load, pull-to-refresh and drawer menu.
     * onActivityResult reruns it after calibration or a unit change, which redraws the bar labels
     * in the current unit and reloads the member list.
     */
    private void initView() {
        Drawable drawable = getResources().getDrawable(R.mipmap.menu);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftText.setText("");
        leftText.setCompoundDrawables(drawable, null, null, null);
        titleText.setText(getResources().getString(R.string.health_measurement));
        rightText.setText(getResources().getString(R.string.member));
        leftText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        bloodArrowsImage.setOnClickListener(this);
        substitutionText.setOnClickListener(this);
        mySeekbar.setOnMySeekBarClick(this);
        lowSeekbar = findViewById(R.id.low_seekbar);
        highSeekbar = findViewById(R.id.high_seekbar);
        // Dragging the low bar stores the new threshold and, when connected, sends it to the
        // device, so the screen, preferences and device agree.
        lowSeekbar.setTouchCallback(new ColorSeekBarView.TouchCallback() {
            @Override
            public void back(float f) {
                lowValue = f;
                SharedPreferencesUtil.saveData(MainActivity.this, "lowValue", lowValue);
                if (measureDevice != null) {
                    measureDevice.setLowValue(lowValue);
                }
            }
        });
        // Places the bar from the saved value; setSeekbarProgress holds the mapping from degrees
        // to position.
        setSeekbarProgress(lowSeekbar, lowValue);
        // Same pattern as the low bar, for the high threshold.
        highSeekbar.setTouchCallback(new ColorSeekBarView.TouchCallback() {
            @Override
            public void back(float f) {
                hiValue = f;
                SharedPreferencesUtil.saveData(MainActivity.this, "hiValue", hiValue);
                if (measureDevice != null) {
                    measureDevice.setHigValue(hiValue);
                }
            }
        });
        setSeekbarProgress(highSeekbar, hiValue);

        Drawable drawable1 = getResources().getDrawable(R.mipmap.member);
        // Uses the menu icon's size rather than its own, so both title-bar icons get the same
        // bounds.
        drawable1.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        rightText.setCompoundDrawables(drawable1, null, null, null);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Loads page 1 of the member list. When no member is chosen yet it picks the first one,
        // then asks for the current member's latest record, whose reply comes back through
        // handler.
        getNetData.GetClientUser(header, 1, new GetNetData.CallBackObject() {
            @Override
            public void successCallback(Object object) {
                userList.clear();
                // userList is cleared and refilled on each load, so it always holds the latest
                // reply.
                userList.addAll((Collection<? extends clientUserInfo>) object);
                mylist.addAll((Collection<? extends clientUserInfo>) object);

                // An empty member list leaves currentFamilyId null. The latest-record request is
                // still sent with that null. A member already chosen stays chosen when initView
                // reruns after calibration or a unit change.
                if (userList.size() > 0 && currentFamilyId == null) {
                    currentFamilyId = userList.get(0).getuID();
                    nowId = userList.get(0).getuID();
                    if (first) {
                        myId = userList.get(0).getuID();
                        first = false;
                    }
                    setCurrentMemberInfo(userList.get(0));
                }
                getNetData.GetFinalThermometer(header, currentFamilyId, handler);

            }

            @Override
            public void failCallback(String message) {
                // A failed member load only shows the message; no latest record is requested in
                // that case.
                ToastUtils.showToast(MainActivity.this, message);
            }
        });
        // Pull-to-refresh refetches on a worker thread. The reply still reaches handler on the
        // main thread, where finishRefresh ends the spinner.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getNetData.GetFinalThermometer(header, currentFamilyId, handler);
                    }
                }).start();

            }
        });

        // All drawer rows and the account-deletion button route to onClick.
        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.menu_jiaozhun_ll).setOnClickListener(this);
        findViewById(R.id.menu_tip_ll).setOnClickListener(this);
        findViewById(R.id.menu_feedback_ll).setOnClickListener(this);
        findViewById(R.id.menu_optor_ll).setOnClickListener(this);
        findViewById(R.id.menu_about_ll).setOnClickListener(this);
        findViewById(R.id.menu_logout_ll).setOnClickListener(this);
        findViewById(R.id.cancellation_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.version_tv)).setText(getString(R.string.version) + " " + ContextUtil.getAppVersionPure());
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views. Message 1 comes from the dialog's show listener and 101/102 from the
     * disconnection and out-of-range timers. The remaining codes come back through GetNetData, the
     * only other holder of this handler in this class.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                customView1.start();
            } else if (msg.what == 5) {
                refreshLayout.finishRefresh(true);
                Gson gson = new Gson();
                // msg.obj is a Gson LinkedTreeMap. Its temperature entry is written back to JSON
                // and parsed again to get a typed Temperature, and a missing entry parses to null,
                // which takes the no-records branch.
                Temperature temperature = gson.fromJson(gson.toJson(((LinkedTreeMap) msg.obj).get("temperature")), Temperature.class);
                if (temperature != null) {
                    // Characters 5 to 15 of a yyyy-MM-dd HH:mm stamp are MM-dd HH:mm, the same
                    // slice thermometerBack takes from its own stamp; the server time must
                    // therefore be at least 16 characters long.
                    timeText.setText(temperature.getCreateTime().substring(5, 16));
                    // The stored value is in Celsius; getUnit converts it when the unit preference
                    // asks for Fahrenheit.
                    wendu_value.setText(getString(R.string.wendu) + " " +getUnit(MainActivity.this,temperature.getTempValue()));
                } else {
                    timeText.setText(getResources().getString(R.string.no_records));
                    wendu_value.setText(getString(R.string.wendu));
                }
                // Copies the time into the second time label so both labels show the same text.
                timeText1.setText(timeText.getText());

            } else if (msg.what == 9) {
                // finishRefresh(false) ends the spinner as a failed refresh before the error
                // toast.
                refreshLayout.finishRefresh(false);
                ToastUtils.showToast(MainActivity.this, getResources().getString(R.string.operation_abnormal));

            } else if (msg.what == 3) {
                refreshLayout.finishRefresh(true);
            } else if (msg.what == 6) {
                // Falls back to the first member loaded (myId), showing the default name and icon,
                // and fetches that member's latest record.
                nameText.setText(R.string.oneself);
                memberImage.setImageResource(R.mipmap.icon_female);
                getNetData.GetFinalThermometer(header, myId, handler);

            } else if (msg.what == 11) {

                MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class));

            } else if (msg.what == wathDisConn) {
                try {
                    initDialog();
                    thermometer_warn_cotent.setText(getString(R.string.device_disconn));
                    if (!alert1.isShowing()){
                        alert1.show();
                    }
                    // Type 1 sounds whether or not readings were stable and even if the user muted
                    // temperature warnings.
                    therWarn(1);
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else if (msg.what == wathShed) {
                try {
                    initDialog();
                    thermometer_warn_cotent.setText(getString(R.string.device_potion_warn));
                    if (!alert1.isShowing()){
                        alert1.show();
                    }
                    // Type 0 also sounds whatever the stability or mute state.
                    therWarn(0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * true locks the title bar, history arrow and proxy-measure text while a measurement runs;
     * false unlocks them.
     */
    private void IsMeasured(boolean result) {
        if (result) {
            leftText.setClickable(false);
            titleText.setClickable(false);
            rightText.setClickable(false);
            bloodArrowsImage.setClickable(false);
            substitutionText.setClickable(false);

        } else {
            leftText.setClickable(true);
            titleText.setClickable(true);
            rightText.setClickable(true);
            bloodArrowsImage.setClickable(true);
            substitutionText.setClickable(true);

        }
    }


    /**
     * Shows the member's name and picks an icon by sex and age band: under 25, 25 to 44, and 45 or
     * over. Sex 1 gets the male set and any other value the female set; for example, sex 2 with
     * age 30 gives icon_female. A null or empty name shows the default self label and icon
     * instead.
     */
    @SuppressLint("SetTextI18n")
    private void setCurrentMemberInfo(clientUserInfo info) {
        if (info.getName() != null && !info.getName().equals("")) {
            nameText.setText(info.getName());
            if (info.getSex() == 1) {
                if (info.getAge() < 25) {
                    memberImage.setImageResource(R.mipmap.icon_boy);
                } else if (info.getAge() < 45) {
                    memberImage.setImageResource(R.mipmap.icon_male);
                } else {
                    memberImage.setImageResource(R.mipmap.icon_gradefa);
                }
            } else {
                if (info.getAge() < 25) {
                    memberImage.setImageResource(R.mipmap.icon_girl);
                } else if (info.getAge() < 45) {
                    memberImage.setImageResource(R.mipmap.icon_female);
                } else {
                    memberImage.setImageResource(R.mipmap.icon_gradema);
                }
            }
        } else {
            nameText.setText(getResources().getString(R.string.oneself));
            memberImage.setImageResource(R.mipmap.icon_female);
        }
    }

    /**
     * Routes results by request code: 110 is the calibration screen, SUBSTITUTION a member pick
     * and ISCHANGE a refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns for request 110 whatever the result, so calibration replies never reach the
        // member logic below; only RESULT_OK redraws through initView.
        if (110 == requestCode) {
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult: 单位改变 ");
                initView();
            }
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == SUBSTITUTION) {
                Log.e("requestCode", "i");
                // The picked member becomes the current one for history, uploads and refreshes. A
                // missing extra shows a toast and leaves the previous member in place.
                clientUserInfo userInfo = (clientUserInfo) data.getSerializableExtra("clientUserInfo");
                if (userInfo == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.chhose_user_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                setCurrentMemberInfo(userInfo);
                getNetData.GetFinalThermometer(header, userInfo.getuID(), handler);
                nowId = userInfo.getuID();
                currentFamilyId = userInfo.getuID();
                name = userInfo.getName();

            } else if (requestCode == ISCHANGE) {
                Log.e("requestCode", "s");
                getNetData.GetFinalThermometer(header, currentFamilyId, handler);
                Log.e("requestCode", myId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Handles the title bar, drawer rows, member and history controls and the warning-dialog
     * button. Drawer rows close the drawer before they act.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_text) {//菜单
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (id == R.id.menu) {//菜单关闭
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.menu_tip_ll) {//贴示
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);

            BaseWebviewActivity.goWebAvtivity(this, 4, null, getString(R.string.tips), WebViewActivity.class);
        } else if (id == R.id.menu_jiaozhun_ll) {//校准
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
            // Calibration needs a connected device; its reply returns under request 110.
            if (measureDevice != null) {
                startActivityForResult(new Intent(MainActivity.this, CalibrationActivity.class), 110);
            } else {
                Toast.makeText(this, getString(R.string.un_device), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.menu_feedback_ll) {//反馈
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(this, FadebackActivity.class));
        } else if (id == R.id.menu_optor_ll) {//操作指南
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
            BaseWebviewActivity.goWebAvtivity(this, 3, null, getString(R.string.optor), WebViewActivity.class);
        } else if (id == R.id.menu_about_ll) {//关于
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
            BaseWebviewActivity.goWebAvtivity(this, 6, null, getString(R.string.aboutme), WebViewActivity.class);
        } else if (id == R.id.menu_logout_ll) {//登出
            // Clears the session; finish() then also drops the connected-back and all BLE devices
            // before the login screen takes over.
            SessionUtil.remove();
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (id == R.id.cancellation_btn) {//注销
            // Deletes the account on the server. On success it removes the stored phone and
            // password and logs the session out; a failure only runs the base handling.
            new NetDataClientUser().deleteAccount(new AbsRequestBack<JsonElement>() {
                @Override
                public void requestFailAlway(String s) {
                    super.requestFailAlway(s);
                }

                @Override
                public void requestSuccessBack(JsonElement jsonElement) {
                    super.requestSuccessBack(jsonElement);
                    SharedPreferencesUtil2.remove(MainActivity.this, "phone");
                    SharedPreferencesUtil2.remove(MainActivity.this, "password");
                    new NetDataAuth().loginOut();
                }
            });
        } else if (id == R.id.title_text) {//标题
        } else if (id == R.id.right_text) {//成员
            Intent intent = new Intent(this, MemberActivity.class);
            intent.putExtra("isThermomerer", true);
            intent.putExtra("isThermomererHis", true);
            intent.putExtra("isChang", false);
            // The member and proxy-measure entry points both return through SUBSTITUTION and
            // differ only in the extras passed to MemberActivity.
            startActivityForResult(intent, SUBSTITUTION);
        } else if (id == R.id.substitution_text) {//代测
            Intent intent = new Intent(this, MemberActivity.class);
            intent.putExtra("isThermomerer", true);
            intent.putExtra("isThermomererHis", false);
            intent.putExtra("isLookOver", false);
            startActivityForResult(intent, SUBSTITUTION);
        } else if (id == R.id.blood_arrows) {//历史
            // With no member selected yet, the history arrow opens the member picker first.
            if (currentFamilyId == null) {
                Intent intent = new Intent(this, MemberActivity.class);
                intent.putExtra("isThermomerer", true);
                intent.putExtra("isThermomererHis", false);
                intent.putExtra("isLookOver", false);
                startActivityForResult(intent, SUBSTITUTION);
            } else {
                Intent intent = new Intent(this, HistoryActivity.class);
                intent.putExtra("userId", currentFamilyId);
                intent.putExtra("name", name);
                startActivity(intent);
            }
        } else if (id == R.id.ok_buttton) {//测量错误
            alert.dismiss();
            mySeekbar.setProgress(0);
            IsMeasured(false);
            getNetData.GetFinalThermometer(header, currentFamilyId, handler);
        } else if (id == R.id.ok_buttton1) {//温度告警
            if (alert1 != null) {
                alert1.dismiss();
                getNetData.GetFinalThermometer(header, currentFamilyId, handler);
                if (isThermimeterWarn){
                    therWarnUserClickStop = true;
                }
                stopMp3();
            }
        }
    }

    /**
     * Every call to finish, not only logout, detaches this activity from BleApplication and
     * removes all connected devices.
     */
    @SuppressLint("NewApi")
    @Override
    public void finish() {
        super.finish();
        ((BleApplication) getApplication()).removeConnectedBack();
        DeviceConnectedBus2.getInstance(getApplication()).removeAllDevice();
    }

    /**
     * Devices seen during the current scan; cleared when each scan starts and when it stops.
     */
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();//获取设备列表

    /**
     * The first device not yet in the list stops the scan and is connected at once; scanDevice has
     * already limited results to the thermometer's device name.
     */
    @Override
    public void getScanDevice(BluetoothDevice bluetoothDevice) {
        Log.d("", "设备" + bluetoothDevice.getName());
        if (!bluetoothDeviceList.contains(bluetoothDevice)) {
            bluetoothDeviceList.add(bluetoothDevice);//获取到设备
            StopScanCallBack();
            connection(bluetoothDevice.getAddress());
        }
    }

    /**
     * True from connection() until ConnectionSucceed or close. While it is true, StopScanCallBack
     * leaves the connecting title in place.
     */
    private boolean conning = false;
    boolean errHasShowing = false;
    /**
     * Start time of a pending disconnection or out-of-range timer, or 0 when none is pending. A
     * non-zero value keeps a second timer from being queued.
     */
    long lastDisConnOrShedTime = 0;
    /**
     * Message codes for the two delayed warnings; handler matches on them and
     * resetDisConnOrShedTime removes them.
     */
    final int wathDisConn = 101;
    final int wathShed = 102;
    /**
     * 300 * 1000 ms, that is five minutes, that a disconnection or out-of-range spell must last
     * before a warning.
     */
    final int denyDisConnShed = 300 * 1000;
    /**
     * 60 * 1000 ms of unbroken in-range readings before readings count as stable.
     */
    final int stableTime = 60 * 1000;

    /**
     * On success it resets stability and mute state, asks the device for its settings, and 120 ms
     * later switches measuring on. On failure it arms the disconnection timer if none is pending,
     * clears the device and starts a new scan.
     */
    @Override
    public void ConnectionSucceed(BaseDevice baseDevice, boolean OkError) {//连接成功或失败
        conning = false;
        if (OkError) {
            errHasShowing = false;
            therStable = false;
            firstStableTime = 0;
            therWarnUserClickStop = false;
            mySeekbar.setTitleText(getString(R.string.key_measure));
            measureDevice = (ThermometerDevice) baseDevice;
            measureDevice.setCommandCallback(this);
            mySeekbar.isOnClick = true;
            ToastUtils.showToast(this, getResources().getString(R.string.connection_successful));
            measureDevice.querySetting();
            // The runnable rechecks measureDevice because the device may have dropped during the
            // 120 ms wait.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (measureDevice != null) {
                        measureDevice.workOnoff(true);
                        mySeekbar.setProgress(1);
                    }
                }
            }, 120);

        } else {
            Log.e(TAG, "ConnectionSucceed: 断开连接");
            // Only the first disconnect of a spell arms the timer, so repeated drops do not push
            // the warning back.
            if (lastDisConnOrShedTime == 0) {
                lastDisConnOrShedTime = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(wathDisConn, denyDisConnShed);
            }
            ToastUtils.showToast(this, getResources().getString(R.string.disconnect_bluetooth));
            measureDevice = null;
            mySeekbar.setProgress(0);
            mySeekbar.isOnClick = false;
            mySeekbar.setTitleText(getString(R.string.un_device));
            IsMeasured(false);
            // Rescans at once, so reconnection is attempted without any user action.
            scanDevice();

        }
    }

    @Override
    public void SuccessBack() {

    }

    /**
     * Clears the seen list and starts a scan for devices named ThermometerDevice.DEVICE_NAME;
     * results arrive in getScanDevice.
     */
    @SuppressLint("NewApi")
    private void scanDevice() {//扫描设备
        Log.d(TAG, "开始搜索");
        mySeekbar.setTitleText(getString(R.string.un_device));
        bluetoothDeviceList.clear();
        ToastUtils.showToast(MainActivity.this, getResources().getString(R.string.search_equipment));
        BleManager2.getInstance(getApplication()).scanDevice(true, 0, null, ThermometerDevice.DEVICE_NAME);
    }

    /**
     * Stops the scan. When no connection is under way, the title returns to no device.
     */
    private void StopScanCallBack() {//停止搜索
        Log.d(TAG, "停止搜索");
        bluetoothDeviceList.clear();
        BleManager2.getInstance(getApplication()).stopScan();
        if (!conning) {
            mySeekbar.setTitleText(getString(R.string.un_device));
        }
    }

    /**
     * Runs right after StopScanCallBack in getScanDevice, so it replaces that title with the
     * connecting one and sets conning before BleManager2 is asked to connect.
     */
    private void connection(String mac) {//连接设备
        Log.d(TAG, "连接设备");
        mySeekbar.setTitleText(getString(R.string.conning_device));
        ToastUtils.showToast(MainActivity.this, getResources().getString(R.string.connect_equipment));
        conning = true;
        BleManager2.getInstance(getApplication()).connectDevice(mac);
    }

    /**
     * Removes the device with this MAC from the connected-device bus and clears the connecting
     * flag.
     */
    private void close(String mac) {//关闭连接
        Log.d(TAG, "断开连接");
        conning = false;
        DeviceConnectedBus2.getInstance(getApplication()).removeDevice(mac);
    }

    /**
     * Sets the colour bar from the current thresholds. With the defaults 36.2 and 37.5: 35.9 gives
     * 25 and low, 36.8 gives 50 and normal, and 37.5 gives 75 and high, because only values below
     * hiValue count as normal.
     */
    private void setcolorSeekBarViewValue(float f) {
        int i = 0;
        String text = "";
        if (f < lowValue) {
            i = 25;
            text = getResources().getString(R.string.flat);
        } else if (f < hiValue) {
            i = 50;
            text = getResources().getString(R.string.normal);
        } else {
            i = 75;
            text = getResources().getString(R.string.high_side);
        }
        colorSeekBarView.setProgress(i, text);
    }

    /**
     * Minute-resolution stamp. Two readings in the same minute format equal, which limits in-range
     * uploads to one per minute.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Handles each reading f in Celsius. status is divided by 10 and shown as a percent, so 955
     * shows 95.5%. The reading then drives the bars, the stability clock, the warning dialog and
     * sound, and the upload.
     */
    @Override
    public void thermometerBack(float f, int status) {
        Log.e(TAG, "thermometerBack: 此处的值应该需要进行转换为进度 温度：" + f);
        menu_power_tv.setText((float)status / 10 + "%");
        mySeekbar.setPressureValue(f);
        setcolorSeekBarViewValue(f);
        String now = sdf.format(new Date());
        // true for out-of-range, low or high readings
        boolean abnormal = false;
        // A reading outside the device's measurable range restarts the stability clock and, when
        // allowed, arms the five-minute out-of-range timer.
        if (f < ThermometerDevice.min_value|| f > ThermometerDevice.max_value) {
            abnormal = true;
            Log.e(TAG, "thermometerBack:  测量数据异常");
            firstStableTime = 0;
            initDialog();
            thermometer_warn_cotent.setText(getString(R.string.device_potion_warn));
            // therStableShed starts true and is cleared by in-range readings, so out-of-range
            // readings that come before any in-range one arm no timer.
            if (!therStableShed && lastDisConnOrShedTime == 0) {
                therStableShed = true;
                lastDisConnOrShedTime = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(wathShed, denyDisConnShed);
            }
        } else {
            // Any in-range reading cancels both pending warnings and allows the out-of-range timer
            // to be armed again.
            resetDisConnOrShedTime();
            if (f < lowValue) {
                abnormal = true;
                Log.e(TAG, "thermometerBack:  温度报警 低温");
                firstStableTime = 0;
                initDialog();
                thermometer_warn_cotent.setText(getString(R.string.thermometer_low_value));
                // The dialog appears only if readings had been stable; a low reading within the
                // first stable minute updates the text without showing it.
                if (therStable && !alert1.isShowing()){
                    Log.e(TAG, "thermometerBack:  温度报警 低温 alert1.show");
                    alert1.show();
                }
                therWarn(3);

            } else if (f > hiValue) {
                abnormal = true;
                Log.e(TAG, "thermometerBack:  温度报警 高温");
                firstStableTime = 0;
                initDialog();
                thermometer_warn_cotent.setText(getString(R.string.thermometer_hig_value));
                if (therStable && !alert1.isShowing()){
                    Log.e(TAG, "thermometerBack:  温度报警 高温 alert1.show");
                    alert1.show();
                }
                therWarn(2);
            } else {
                // The first in-range reading starts the clock, and after more than 60 s of
                // unbroken in-range readings therStable turns true. For example, readings at 0 s,
                // 30 s and 61 s make the third one stable, and it is uploaded in the same call.
                if (firstStableTime == 0){
                    firstStableTime = System.currentTimeMillis();
                }else if ((System.currentTimeMillis() - firstStableTime) > stableTime && !therStable){
                    therStable = true;
                }
                // Once stable, an in-range reading closes the warning, unmutes temperature
                // warnings and stops the sound.
                if (therStable) {
                    therStableShed = false;
                    initDialog();
                    if (alert1.isShowing()){
                        alert1.dismiss();
                    }
                    therWarnUserClickStop = false;
                    stopMp3();
                }
            }
        }
        Log.e(TAG, "thermometerBack therStable: "+therStable );
        if (therStable) {
            // While stable, an abnormal reading uploads at once, and an in-range one uploads only
            // when its minute stamp differs from the last upload. The flag sent is 1 above
            // hiValue, -1 below lowValue and 0 otherwise.
            if (abnormal || !now.equals(lastUploadMins)) {
                lastUploadMins = now;
                timeText.setText(now.substring(5, 16));
                timeText1.setText(now.substring(5, 16));
                wendu_value.setText(getString(R.string.wendu) + " " + getUnit(MainActivity.this,f));
                SharedPreferencesUtil.saveData(this, lastUploadMinsKey, lastUploadMins);
                getNetData.AddMemberThermoeter(currentFamilyId, header, f, f > hiValue ? 1 : (f < lowValue ? -1 : 0));
            }
        }
        // An abnormal reading ends stability after its upload, so the next in-range run needs
        // another full minute before anything more is uploaded.
        if (abnormal){
            therStable = false;
        }

    }

    /**
     * Cancels both pending warning timers and allows the out-of-range timer to be armed again.
     */
    private void resetDisConnOrShedTime(){
        lastDisConnOrShedTime = 0;
        therStableShed = false;
        handler.removeMessages(wathDisConn);
        handler.removeMessages(wathShed);
    }

    /**
     * Start of the current in-range run in ms, or 0 while none is running; it is set to 0 on
     * connect and by each abnormal reading.
     */
    long firstStableTime = System.currentTimeMillis();
    /**
     * While true, an out-of-range reading arms no new out-of-range timer.
     */
    boolean therStableShed = true;
    /**
     * Set when the user dismisses a temperature warning; while it is set, high and low warnings
     * stay silent.
     */
    boolean therWarnUserClickStop = false;
    /**
     * Set by therWarn: false for a disconnection or out-of-range warning, true for a high or low
     * warning while stable.
     */
    boolean isThermimeterWarn = false;
    /**
     * True after a minute of in-range readings; it gates the high and low dialog, the temperature
     * sounds and the uploads.
     */
    boolean therStable = false;

    /**
     * The device's reported max and min replace the local thresholds, move both bars and are
     * saved, so after connecting the device's values win over the saved ones.
     */
    @Override
    public void settingBack(float max, float min) {
        hiValue = max;
        lowValue = min;
        setSeekbarProgress(highSeekbar, max);
        setSeekbarProgress(lowSeekbar, min);
        SharedPreferencesUtil.saveData(this, "hiValue", max);
        SharedPreferencesUtil.saveData(this, "lowValue", min);
    }

    /**
     * Maps a Celsius value to a bar position relative to the device range: min_value gives 0 and
     * min_value + max_min_value gives 100, and (int) drops the fraction. The label is shown in the
     * display unit.
     */
    private void setSeekbarProgress(ColorSeekBarView seekbar, float f) {
        seekbar.setProgress((int) ((f - ThermometerDevice.min_value) * 100 / ThermometerDevice.max_min_value), getUnit(this, f));
    }

    /**
     * Builds the warning dialog once and reuses it afterwards. It cannot be cancelled with back or
     * an outside tap, so only the OK button, routed to onClick, or code can dismiss it.
     */
    @SuppressLint("SetTextI18n")
    private void initDialog() {
        if (alert1 == null) {

            try {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.thermometer_warn_layout, null, false);
                builder1 = new AlertDialog.Builder(this);
                builder1.setView(view);
                customView1 = (CustomView) view.findViewById(R.id.customView1);
                thermometer_warn_cotent = (TextView) view.findViewById(R.id.warn_content_tv);
                okBut1 = (Button) view.findViewById(R.id.ok_buttton1);
                ColorSeekBarView heartbeat_seekbar = (ColorSeekBarView) view.findViewById(R.id.heartbeat_seekbar);
                alert1 = builder1.create();
                alert1.setCancelable(false);
                alert1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        lastDialogSure = System.currentTimeMillis();
                    }
                });
                // Message 1 reveals the trace in the dialog once it is showing.
                alert1.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                });
                okBut1.setOnClickListener(this);
            } catch (Exception e) {

            }
        }
    }

    private long lastDialogSure = 0;

    private TextView thermometer_warn_cotent;
    private CustomView customView1;
    private Button okBut, okBut1;

    /**
     * The start control locks navigation and switches measuring on; it does nothing without a
     * connected device.
     */
    @Override
    public void OnStartSeekBarClick() {
        if (measureDevice != null) {
            IsMeasured(true);
            measureDevice.workOnoff(true);
        }
    }

    /**
     * The stop control resets the bar, unlocks navigation and switches measuring off, again only
     * with a device.
     */
    @Override
    public void OnStopSeekBarClick() {
        Log.e(getClass().getName(), "OnStopSeekBarClick===========");
        if (measureDevice != null) {
            mySeekbar.setProgress(0);
            IsMeasured(false);
            measureDevice.workOnoff(false);
        }
    }

    /**
     * Lets the user restart the scan by hand.
     */
    @Override
    public void OnConnClick() {
        scanDevice();
    }

    /**
     * Stops and releases the warning sound so that no looping player outlives the activity.
     */
    @Override
    protected void onDestroy() {
        stopMp3();
        super.onDestroy();
    }

    /**
     * When the unit preference is not Celsius, the value is converted with getCtoF before the unit
     * text is appended. For example, 36.5 in Fahrenheit gives 97.7 followed by the Fahrenheit unit
     * string.
     */
    public static String getUnit(Context context,float f){
        float temp = SharedPreferencesUtil.getUnit(context) ? f : getCtoF(f);
        return temp + getUnit(context);
    }
    /**
     * A true preference selects the Celsius unit string; false selects Fahrenheit.
     */
    public static String getUnit(Context context){
        return SharedPreferencesUtil.getUnit(context) ? context.getString(R.string.unit_c) : context.getString(R.string.unit_f);
    }
    /**
     * Types 0 (out of range) and 1 (disconnection) always sound. Types 2 (high) and 3 (low) sound
     * only when readings are stable and the user has not muted them.
     */
    private void therWarn(int type){//温度告警
        Log.e(TAG, "thermometerBack:  温度报警 therWarn warnType:" + type);
        if (type == 0 || type == 1){
            isThermimeterWarn = false;
            Log.e(TAG, "thermometerBack:  温度报警 therWarn shed");
            warnMp3();
        }else {
            if (therStable){
                isThermimeterWarn = true;
                if (!therWarnUserClickStop){
                    Log.e(TAG, "thermometerBack:  温度报警 therWarn !shed");
                    warnMp3();
                }else {
                    Log.e(TAG, "thermometerBack:  温度报警 therWarn therWarnUserClickStop");
                }
            }else {
                Log.e(TAG, "thermometerBack:  温度报警 therWarn ！therStable return");
            }
        }
    }

    /**
     * Plays the asset warn.mp3 on a loop, but only when no player exists, so repeated warnings
     * never stack players; exceptions are printed and not rethrown.
     */
    private void warnMp3(){
        try {
            if (mediaPlayer == null){
                AssetFileDescriptor assetFileDescritor = this.getAssets().openFd("warn.mp3");

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(),assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
                assetFileDescritor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases any player and clears the field, so the next warnMp3 builds a new one.
     */
    private void stopMp3(){
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mediaPlayer = null;
    }

    /**
     * Converts Celsius to Fahrenheit and truncates to one decimal. 36.5 gives 65.7 + 32 = 97.7,
     * times 10 is 977, which gives 97.7 again; 36.58 gives 97.844, which is kept as 97.8.
     */
    public static float getCtoF(float f){//℃转℉
        f = (int)((f * 1.8 + 32) * 10) / 10f;
        return f;
    }
    /**
     * Scales by 1.8 without the +32 offset, as for a span of degrees, truncated to one decimal;
     * 0.5 gives 0.9.
     */
    public static float getCtoFStup(float f){//℃转℉
        f = (int)(f * 1.8 * 10) / 10f;
        return f;
    }
}
