/*
 * Drives the main health-measurement screen: it loads the account's family members, shows the
 * latest blood-pressure and heart-rate record for the chosen member, and runs a Bluetooth
 * measuring device through scan, connect and measure. Network results from GetNetData and local
 * timers arrive on the handler, while device events arrive through the
 * BleApplication.ConnectedBack and CommandCallback methods this class implements. currentFamilyId
 * decides whose record is shown, uploaded and opened in history. A measurement runs from
 * OnStartSeekBarClick through getRealTimeData to MeasurementEnd or AbnormalTest, with IsMeasured
 * locking navigation until a dialog closes or the link drops.
 */
package com.vellenia.dgkwl.activity;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.entity.BloodPressure;
import com.vellenia.backstage.entity.HeartRate;
import com.vellenia.backstage.entity.clientUserInfo;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.DeviceConnectedBus2;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.context.activity.BaseWebviewActivity;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.MeasureDevice;
import com.vellenia.dgkwl.device.imlp.CommandCallback;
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
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, BleApplication.ConnectedBack, MySeekbar.OnMySeekBarClick, CommandCallback {
    private Banner banner;
    private TextView leftText, titleText, rightText, heartRateText, pressureText, pressureHighText, pressureLowText, nameText, timeText, pressureTimeText, heartRateTimeText, hintText, hintMessage,substitutionText;
    private ColorSeekBarView colorSeekBarView;
    private ImageView bloodArrowsImage, heartRateArrowsImage, hintIcon,memberImage;
    private MySeekbar mySeekbar;
    private AlertDialog.Builder builder;
    private AlertDialog.Builder builder1;
    private Button okBut;
    private Button okBut1;
    private CustomView customView,customView1;
    private RefreshLayout refreshLayout;
    private GetNetData getNetData;
    /**
     * Session header read from shared preferences under "headerStr" in onCreate and passed to
     * every GetNetData call.
     */
    private String header;
    /**
     * Member whose record is shown, reloaded, uploaded to and passed to HistoryActivity; set from
     * the first loaded member, from a member picked in MemberActivity, or back to myId by handler
     * message 6.
     */
    private String currentFamilyId;//当前选中成员的familyId
    /**
     * Taken from the first entry of the first successful member load only, guarded by first.
     */
    private String myId;//当前用户自己的id
    private String nowId;
    /**
     * Name of a member picked through MemberActivity, passed to HistoryActivity; emptied when
     * handler message 6 returns to the user's own record.
     */
    private String name;
    /**
     * Request codes that let onActivityResult tell a member switch (SUBSTITUTION) from a return
     * from member management (ISCHANGE).
     */
    public static final int SUBSTITUTION=1000;
    public static final int ISCHANGE=2000;
    private boolean first = true;
    /**
     * Set only by a successful connection and cleared on disconnect; the seek-bar start and stop
     * handlers do nothing while it is null.
     */
    private MeasureDevice measureDevice = null;
    /**
     * alert is the error dialog built once in AbnormalTest and reused; alert1 is the result dialog
     * rebuilt on each MeasurementEnd.
     */
    private AlertDialog alert = null;
    private AlertDialog alert1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name="";
        // Must be read before initView, whose first network call uses header.
        header = SharedPreferencesUtil2.getString(this, "headerStr");
        Log.i("tou", header);
        getNetData = new GetNetData(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ((BleApplication) getApplication()).setConnectedBack(this);
        init();
        initView();
        // After 500 ms handler message 0 starts the main screen's CustomView animation.
        handler.sendEmptyMessageDelayed(0,500);
    }
    /**
     * userList is replaced on each member load, while mylist gets every load appended without
     * being cleared.
     */
    private List<clientUserInfo> userList = new ArrayList<>();
    private List<clientUserInfo> mylist=new ArrayList<>();
    /**
     * Looks up the views and puts the seek bar in its no-device state; it runs before initView,
     * which attaches listeners to these views.
     */
    private void init() {
        leftText = (TextView) findViewById(R.id.left_text);
        titleText = (TextView) findViewById(R.id.title_text);
        rightText = (TextView) findViewById(R.id.right_text);
        heartRateText = (TextView) findViewById(R.id.heart_rate_value);
        pressureText = (TextView) findViewById(R.id.pressure_value);
        pressureHighText = (TextView) findViewById(R.id.pressure_high_value);
        pressureLowText = (TextView) findViewById(R.id.pressure_low_value);
        nameText = (TextView) findViewById(R.id.name_text);
        timeText = (TextView) findViewById(R.id.time_text);
        colorSeekBarView = (ColorSeekBarView) findViewById(R.id.heartbeat_seekbar);
        pressureTimeText = (TextView) findViewById(R.id.pressure_value_time);
        heartRateTimeText = (TextView) findViewById(R.id.heart_rate_value_time);
        mySeekbar = (MySeekbar) findViewById(R.id.mySeekbar);
        banner = findViewById(R.id.banner);
        BannerHelp.setBanner(banner,this);
        bloodArrowsImage = (ImageView) findViewById(R.id.blood_arrows);
        heartRateArrowsImage = (ImageView) findViewById(R.id.heart_rate_arrows);
        substitutionText= (TextView) findViewById(R.id.substitution_text);
        customView= (CustomView) findViewById(R.id.customView);

        memberImage=(ImageView) findViewById(R.id.image_yeye);
        mySeekbar.setTitleText(getString(R.string.un_device));
    }

    /**
     * Sets up the title bar and drawer, wires listeners, starts the member load and schedules the
     * first device scan.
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
        heartRateArrowsImage.setOnClickListener(this);
        substitutionText.setOnClickListener(this);
        mySeekbar.setOnMySeekBarClick(this);
        Drawable drawable1 = getResources().getDrawable(R.mipmap.member);
        // The member icon takes the menu icon's size, since both sets of bounds come from
        // drawable.
        drawable1.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        rightText.setCompoundDrawables(drawable1,null,null,null);

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // The 0 argument is passed to GetNetData as it stands.
        getNetData.GetClientUser(header,0, new GetNetData.CallBackObject() {
            @Override
            public void successCallback(Object user) {
                userList.clear();
                userList.addAll((List<clientUserInfo>)user);
                mylist.addAll((List<clientUserInfo>)user);
                // The first member becomes the current one; with an empty list currentFamilyId
                // keeps whatever it held before, null before any load.
                if(userList.size()>0) {
                    currentFamilyId = userList.get(0).getuID();
                    nowId=userList.get(0).getuID();
                    // first makes myId the first member of the first load, so message 6 can return
                    // to that member later.
                    if(first){
                        myId=userList.get(0).getuID();
                        first = false;
                    }
                    setCurrentMemberInfo(userList.get(0));
                }
               // The result is posted to handler, which fills the main screen under message 5.
               getNetData.GetFinalMeasurement(header,currentFamilyId,handler);
            }

            @Override
            public void failCallback(String msg) {
                ToastUtils.showToast(MainActivity.this,msg);
            }

        });
        // Pull-to-refresh reloads the same member's record on a worker thread; handler was created
        // on the main thread, so its messages, including the one that ends the refresh, are
        // handled there.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getNetData.GetFinalMeasurement(header,currentFamilyId,handler);
                    }
                }).start();
            }
        });

        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.menu_tip_ll).setOnClickListener(this);
        findViewById(R.id.menu_feedback_ll).setOnClickListener(this);
        findViewById(R.id.menu_optor_ll).setOnClickListener(this);
        findViewById(R.id.menu_about_ll).setOnClickListener(this);
        findViewById(R.id.menu_logout_ll).setOnClickListener(this);
        findViewById(R.id.cancellation_btn).setOnClickListener(this);
        TextView versionTv = findViewById(R.id.version_tv);
        versionTv.setText(getString(R.string.version) + ContextUtil.getAppVersion());
        // The first scan starts 1000 ms after setup instead of at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanDevice();
            }
        },1000);
    }
    /**
     * true disables clicks on the title bar items, the history arrows and the member-switch text
     * so the shown member cannot change while a measurement runs; false restores them.
     */
    private void IsMeasured(boolean isState){
        if(isState){
            leftText.setClickable(false);
            titleText.setClickable(false);
            rightText.setClickable(false);
            bloodArrowsImage.setClickable(false);
            heartRateArrowsImage.setClickable(false);
            substitutionText.setClickable(false);
        }else {
            leftText.setClickable(true);
            titleText.setClickable(true);
            rightText.setClickable(true);
            bloodArrowsImage.setClickable(true);
            heartRateArrowsImage.setClickable(true);
            substitutionText.setClickable(true);
        }
    }
    /**
     * Picks the icon from sex and age: sex 1 uses icon_boy, icon_male, icon_gradefa and any other
     * value icon_girl, icon_female, icon_gradema, split at under 25, under 45, and 45 or more. For
     * example sex 1 and age 30 gives icon_male. A null or empty name shows the "oneself" string
     * with icon_female whatever the age.
     */
    private void setCurrentMemberInfo(clientUserInfo user){
        if(user.getName()!=null&&!user.getName().equals("")){
            nameText.setText(user.getName());
            if (user.getSex()==1){
                if (user.getAge()<25){
                    memberImage.setImageResource(R.mipmap.icon_boy);
                }else if (user.getAge()<45){
                    memberImage.setImageResource(R.mipmap.icon_male);
                }else {
                    memberImage.setImageResource(R.mipmap.icon_gradefa);
                }
            }else {
                if (user.getAge()<25){
                    memberImage.setImageResource(R.mipmap.icon_girl);
                }else if (user.getAge()<45){
                    memberImage.setImageResource(R.mipmap.icon_female);
                }else {
                    memberImage.setImageResource(R.mipmap.icon_gradema);
                }
            }
        }else {
            nameText.setText(getResources().getString(R.string.oneself));
            memberImage.setImageResource(R.mipmap.icon_female);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled MemberActivity leaves the current member
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SUBSTITUTION) {
                Log.e("requestCode","i");
                // The picked member comes back as a serializable extra; when it is absent nothing
                // changes.
                clientUserInfo user = (clientUserInfo) data.getSerializableExtra("clientUserInfo");
                if (user!=null) {
                    setCurrentMemberInfo(user);
                    // The reload uses the picked id directly, so it does not depend on
                    // currentFamilyId being updated first; the fields set after it steer later
                    // refreshes, uploads and history screens.
                    getNetData.GetFinalMeasurement(header, user.getuID(), handler);
                    nowId=user.getuID();
                    currentFamilyId=user.getuID();
                    name=user.getName();
                }
            }else if (requestCode==ISCHANGE){
                Log.e("requestCode","s");
                // Returning from member management reloads the current member's record.
                getNetData.GetFinalMeasurement(header,currentFamilyId,handler);
                Log.e("requestCode",""+myId);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Handles both screen controls and the OK buttons of the two dialogs, which register this
        // activity as their listener.
        switch (v.getId()) {
            case R.id.left_text:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
                break;
            case R.id.menu:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                break;
            case R.id.menu_tip_ll:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                BaseWebviewActivity.goWebAvtivity(this, 4, null, getString(R.string.tips), WebViewActivity.class);
                break;
            case R.id.menu_feedback_ll:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                Intent intent1=new Intent(this,FadebackActivity.class);
                startActivity(intent1);
                break;
            case R.id.menu_optor_ll:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                BaseWebviewActivity.goWebAvtivity(this, 3, null, getString(R.string.optor), WebViewActivity.class);
                break;
            case R.id.menu_about_ll:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                BaseWebviewActivity.goWebAvtivity(this, 6, null, getString(R.string.aboutme), WebViewActivity.class);
                break;
            // Logging out ends the activity, and the overridden finish then detaches the
            // connection callback and drops all devices.
            case R.id.menu_logout_ll:
                NetDataAuth netDataAuth = new NetDataAuth();
                netDataAuth.loginOut();
                finish();
                break;
            case R.id.cancellation_btn:
                // On success the saved phone and password are removed and the session is logged
                // out; a failure goes only to the base class handler.
                new NetDataClientUser().deleteAccount(new AbsRequestBack<JsonElement>() {
                    @Override
                    public void requestFailAlway(String msg) {
                        super.requestFailAlway(msg);
                    }

                    @Override
                    public void requestSuccessBack(JsonElement jsonElement) {
                        super.requestSuccessBack(jsonElement);
                        SharedPreferencesUtil2.remove(MainActivity.this,"phone");
                        SharedPreferencesUtil2.remove(MainActivity.this,"password");
                        NetDataAuth netDataAuth = new NetDataAuth();
                        netDataAuth.loginOut();
                    }
                });
                break;
            case R.id.right_text:
                Intent intent = new Intent(this, MemberActivity.class);
                // The two MemberActivity launches differ in extra key ("isChang" against
                // "isLookOver") and in request code, which picks the branch taken in
                // onActivityResult.
                intent.putExtra("isChang",false);
                startActivityForResult(intent,ISCHANGE);
                break;
            case R.id.title_text:
                break;
            case R.id.substitution_text:
                Intent intent2=new Intent(this,MemberActivity.class);
                intent2.putExtra("isLookOver",false);
                startActivityForResult(intent2,SUBSTITUTION);
                break;
            // Both history arrows open HistoryActivity with the same member id and name.
            case R.id.blood_arrows:
                Intent bloodIntent = new Intent(this, HistoryActivity.class);
                bloodIntent.putExtra("userId", currentFamilyId);
                bloodIntent.putExtra("name",name);
                startActivity(bloodIntent);
                break;
            case R.id.heart_rate_arrows:
                Intent heartRateIntent = new Intent(this, HistoryActivity.class);
                heartRateIntent.putExtra("userId", currentFamilyId);
                heartRateIntent.putExtra("name",name);
                startActivity(heartRateIntent);
                break;
            // Closing the error dialog resets progress, unlocks the screen and reloads the record,
            // because a failed measurement never reaches MeasurementEnd.
            case R.id.ok_buttton://异常按钮
                alert.dismiss();
                mySeekbar.setProgress(0);
                IsMeasured(false);
                getNetData.GetFinalMeasurement(header,currentFamilyId,handler);
                break;
            // The dismiss listener set in MeasurementEnd resets progress and unlocks the screen;
            // this branch adds the reload so the uploaded values can appear.
            case R.id.ok_buttton1://测试完成
                if(alert1!=null) {
                    alert1.dismiss();
                    getNetData.GetFinalMeasurement(header,currentFamilyId,handler);
                }
                break;
        }
    }

    /**
     * 设置压力值
     */
    private void setColorSeekBarViewVal(ColorSeekBarView colorSeekBarView, int val) {
        // Maps a category to a bar position and label: 1 gives 100/6 = 16 by integer division with
        // "flat", 2 gives 33, 3 gives 50 and 4 gives 66 with "normal", 5 and 6 give 100 with
        // "high_side"; other values leave the bar unchanged. Calculate only produces 1, 3 and 6.
        switch (val) {
            case 1://偏低
                colorSeekBarView.setProgress(100 / 6, getResources().getString(R.string.flat));
                break;
            case 2:
                colorSeekBarView.setProgress(200 / 6, getResources().getString(R.string.normal));
                break;
            case 3:
                colorSeekBarView.setProgress(3 * 100 / 6, getResources().getString(R.string.normal));
                break;
            case 4:
                colorSeekBarView.setProgress(4 * 100 / 6, getResources().getString(R.string.normal));
                break;
            case 5:
                colorSeekBarView.setProgress(100, getResources().getString(R.string.high_side));
                break;
            case 6:
                colorSeekBarView.setProgress(100, getResources().getString(R.string.high_side));
                break;
            default:
                break;
        }
    }

    /**
     * Devices already acted on during the current scan; cleared whenever a scan starts or stops.
     */
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
    /**
     * True from a connect request until ConnectionSucceed reports either outcome.
     */
    private boolean conning = false;
    @Override
    public void getScanDevice(BluetoothDevice bluetoothDevice) {
        Log.d("", "设备" + bluetoothDevice.getName());
        if (!bluetoothDeviceList.contains(bluetoothDevice)) {
            connection(bluetoothDevice.getAddress());
            bluetoothDeviceList.add(bluetoothDevice);
            StopScanCallBack();
        }
    }

    @Override
    public void ConnectionSucceed(BaseDevice baseDevice, boolean b) {
        conning = false;
        if (b) {
            mySeekbar.setTitleText(getString(R.string.key_measure));
            measureDevice = (MeasureDevice) baseDevice;
            measureDevice.setCommandCallback(this);
            mySeekbar.isOnClick = true;
            ToastUtils.showToast(this, getResources().getString(R.string.connection_successful));
            measureDevice.execute("BEB001c28A", null);
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.disconnect_bluetooth));
            measureDevice = null;
            mySeekbar.setProgress(0);
            mySeekbar.isOnClick = false;
            IsMeasured(false);
            scanDevice();
        }
    }

    /**
     * Clearing the list lets a device seen in an earlier scan trigger a connection again; the scan
     * filters on MeasureDevice.DEVICE_NAME.
     */
    private void scanDevice() {
        Log.d(TAG,"开始搜索");
        mySeekbar.setTitleText(getString(R.string.un_device));
        bluetoothDeviceList.clear();
        ToastUtils.showToast(this,getResources().getString(R.string.search_equipment));
        BleManager2.getInstance(getApplication()).scanDevice(true, 0, null, MeasureDevice.DEVICE_NAME);
    }

    /**
     * Called once a device has been chosen; the title falls back to no-device only when no
     * connection is pending.
     */
    private void StopScanCallBack() {
        Log.d(TAG,"停止搜索");
        bluetoothDeviceList.clear();
        BleManager2.getInstance(getApplication()).stopScan();
        if (!conning) {
            mySeekbar.setTitleText(getString(R.string.un_device));
        }
    }

    /**
     * conning is set before the connect call so StopScanCallBack sees it; the outcome arrives in
     * ConnectionSucceed.
     */
    private void connection(String MAC) {
        Log.d(TAG,"连接设备");
        mySeekbar.setTitleText(getString(R.string.conning_device));
        ToastUtils.showToast(this,getResources().getString(R.string.connect_equipment));
        conning = true;
        BleManager2.getInstance(getApplication()).connectDevice(MAC);
    }

    /**
     * Clears conning and removes the device with this address from DeviceConnectedBus2.
     */
    private void close(String MAC) {
        Log.d(TAG,"断开连接");
        conning = false;
        DeviceConnectedBus2.getInstance(getApplication()).removeDevice(MAC);
    }

    // 当前测量压力值
    @Override
    public void getRealTimeData(String s) {
        // Characters 8 to 11 of the frame go to StringHexUtils.sixteenStr2Ten, and the int it
        // returns is shown as the current pressure; a string shorter than 12 characters throws
        // StringIndexOutOfBoundsException.
        int results = StringHexUtils.sixteenStr2Ten(s.substring(8, 12));
        Log.d("", "当前压力值" + results);
        mySeekbar.setPressureValue(results);
        // Each frame advances progress by one but stops at 96, so the bar reaches 100 only when
        // MeasurementEnd sets it; a run of 120 frames still leaves it at 96.
        if (mySeekbar.getProgress() < 96) {
            mySeekbar.setProgress(mySeekbar.getProgress() + 1);
        }
    }

    @Override
    public void MeasurementEnd(int HIGH, int LOW, int HR) {
        // Uploads the result for currentFamilyId, with values sent as strings alongside the
        // Calculate category; for HIGH 120 and LOW 80 the category sent is "3".
        getNetData.AddMemberBloodPressure(currentFamilyId,header,HIGH+"",LOW+"",Calculate(LOW,HIGH)+"");
        getNetData.AddMemberHeartRate(currentFamilyId,header,HR+"");
        mySeekbar.setProgress(100);
        mySeekbar.setTitleText(getString(R.string.key_measure));
        // A new result dialog is built on each call, and customView1 is reassigned to its view
        // before message 1 is posted, so the delayed start animates the dialog now showing.
        View view = LayoutInflater.from(this).inflate(R.layout.succeed_layout, null, false);
        builder1 = new AlertDialog.Builder(this);
        builder1.setView(view);
        customView1= (CustomView) view.findViewById(R.id.customView1);

        TextView heartRateValue = view.findViewById(R.id.heart_rate_value);
        heartRateValue.setText(getResources().getString(R.string.heart_rate) + " " + HR + "/" + getResources().getString(R.string.minute));
        // The main screen's heart-rate line shows the new value at once; the rest of the main
        // screen updates when the reload from ok_buttton1 returns.
        heartRateTimeText.setText(HR + "/" + getResources().getString(R.string.minute));
        TextView pressureHightText = view.findViewById(R.id.pressure_high_value);
        pressureHightText.setText(HIGH + "");
        TextView pressureLowsText = view.findViewById(R.id.pressure_low_value);
        pressureLowsText.setText(LOW + "");

        okBut1 = (Button) view.findViewById(R.id.ok_buttton1);
        ColorSeekBarView succeedColorSeekBarView = view.findViewById(R.id.heartbeat_seekbar);
        alert1 = builder1.create();
        // Back presses and outside touches do not close the dialog, so it is closed through its OK
        // button; its dismiss listener then resets progress and unlocks the screen.
        alert1.setCancelable(false);
        alert1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mySeekbar.setProgress(0);
                IsMeasured(false);
            }
        });
        handler.sendEmptyMessageDelayed(1,500);



        setColorSeekBarViewVal(succeedColorSeekBarView, Calculate(LOW,HIGH));
        okBut1.setOnClickListener(this);
        if (!alert1.isShowing()) {
            alert1.show();
        }
    }

    @Override
    public void SuccessBack() {

    }

    @Override
    public void AbnormalTest(int status) {
        // The error dialog and its views are built on first use and reused for later errors; its
        // OK button reaches onClick as ok_buttton.
        if (builder == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null, false);
            builder = new AlertDialog.Builder(this);
            builder.setView(view);
            hintIcon = (ImageView) view.findViewById(R.id.hint_icon);
            hintText = (TextView) view.findViewById(R.id.hint_text);
            hintMessage = (TextView) view.findViewById(R.id.hint_message);
            okBut = (Button) view.findViewById(R.id.ok_buttton);
            okBut.setOnClickListener(this);
            alert = builder.create();
            alert.setCancelable(false);
        }
        // Statuses 1 to 7 choose a message; any other status leaves the text from the last error
        // or from the layout.
        switch (status) {
            case 1:
                hintMessage.setText(getString(R.string.err1));
                break;
            case 2:
                hintMessage.setText(getString(R.string.err2));
                break;
            case 3:
                hintMessage.setText(getString(R.string.err3));
                break;
            case 4:
                hintMessage.setText(getString(R.string.err4));
                break;
            case 5:
                hintMessage.setText(getString(R.string.err5));
                break;
            case 6:
                hintMessage.setText(getString(R.string.err6));
                break;
            case 7:
                hintMessage.setText(getString(R.string.err7));
                break;
        }
        alert.show();
    }

    @Override
    public void OnStartSeekBarClick() {
        if (measureDevice != null) {
            IsMeasured(true);
            measureDevice.execute("BEB001c036", new AnalyticDataInterface.ReturnDataInterface() {
                @Override
                public void returnValue(Object o) {

                }

                @Override
                public void receiveComplete() {

                }
            });
        }
    }

    @Override
    public void OnStopSeekBarClick() {
        if (measureDevice != null) {
            mySeekbar.setProgress(0);
            IsMeasured(false);
            measureDevice.execute("BEB001c168", new AnalyticDataInterface.ReturnDataInterface() {
                @Override
                public void returnValue(Object o) {

                }
                @Override
                public void receiveComplete() {

                }
            });
        }
    }

    @Override
    public void OnConnClick() {
        scanDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        ((BleApplication) getApplication()).removeConnectedBack();
        DeviceConnectedBus2.getInstance(getApplication()).removeAllDevice();
    }

    @Override
    public void ReturnsInvalid() {

    }

    /**
     * Main-thread handler that receives both local timing messages and results posted by
     * GetNetData. 0 and 1 start the animated views of the main screen and of the result dialog. 3,
     * 5 and 9 end a pull-to-refresh. 5 carries the latest measurement, 6 makes the user the chosen
     * member again and reloads their record, 11 opens login. Other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    customView.start();
                    break;
                case 1:
                    customView1.start();
                    break;
                case 3:
                    refreshLayout.finishRefresh(true);
                    break;
                case 5:
                    refreshLayout.finishRefresh(true);
                    Gson gson=new Gson();
                    // msg.obj is a Gson LinkedTreeMap; each entry is written back to JSON and
                    // parsed into its entity class. A missing key gives null, which Gson parses
                    // back to null, so the no-records branch runs when either record is absent.
                    LinkedTreeMap<String,Object> tree=(LinkedTreeMap<String,Object>)msg.obj;
                    BloodPressure bloodPressure=gson.fromJson(gson.toJson(tree.get("bloodPressure")),BloodPressure.class);
                    HeartRate heartRate=gson.fromJson(gson.toJson(tree.get("heartRate")),HeartRate.class);
                    if(bloodPressure!=null&&heartRate!=null) {
                        // Shows characters 5 to 15 of the creation time, which needs a time string
                        // of at least 16 characters.
                        timeText.setText(heartRate.getCreateTime().substring(5,16));
                        heartRateTimeText.setText(heartRate.getRate() + " /" + getResources().getString(R.string.minute));
                        pressureText.setText(getResources().getString(R.string.blood_pressure) + " " + bloodPressure.getHighValue() + " / " + bloodPressure.getLowValue() + " mmhg");
                        pressureHighText.setText(bloodPressure.getHighValue() + "");
                        // Recorded values use the dp_9 text size, the no-records text the smaller
                        // dp_6.
                        pressureHighText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_9));
                        pressureLowText.setText(bloodPressure.getLowValue() + "");
                        pressureLowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_9));
                        // The main bar uses the same category as the upload; LOW 95 and HIGH 150
                        // gives 6, placing it at 100 with "high_side".
                        setColorSeekBarViewVal(colorSeekBarView, Calculate(bloodPressure.getLowValue(), bloodPressure.getHighValue()));
                    }else{
                        timeText.setText(getResources().getString(R.string.no_records));
                        heartRateTimeText.setText(getResources().getString(R.string.no_records));
                        pressureText.setText(getResources().getString(R.string.no_records));
                        pressureHighText.setText(getResources().getString(R.string.no_records));
                        pressureHighText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_6));
                        pressureLowText.setText(getResources().getString(R.string.no_records));
                        pressureLowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_6));
                        colorSeekBarView.setProgress(0, getResources().getString(R.string.no_records));
                    }
                    break;
                case 6:
                    nameText.setText(R.string.oneself);
                    memberImage.setImageResource(R.mipmap.icon_female);
                    // Returns to the user's own record and clears name, so history screens then
                    // get an empty name.
                    currentFamilyId=myId;
                    name="";
                    getNetData.GetFinalMeasurement(header,myId,handler);
                    break;
                case 9:
                    refreshLayout.finishRefresh(false);
                    ToastUtils.showToast(MainActivity.this,getResources().getString(R.string.operation_abnormal));
                    break;
                case 11:
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    break;
            }
        }
    };
    /**
     * 计算血压
     */
    private int Calculate(int LOW,int HIGH){
        // Returns 3 when LOW is 60 to 90 and HIGH is 90 to 140, 6 when both reach their floors but
        // either passes its ceiling, and 1 when either is below its floor. For example LOW 80/HIGH
        // 120 gives 3, LOW 80/HIGH 150 gives 6, and LOW 55/HIGH 160 gives 1 because the floor
        // check comes first.
        if (LOW>=60&&HIGH>=90){
            if (LOW<=90&&HIGH<=140){
                return 3;
            }else {
                return 6;
            }
        }else {
            return 1;
        }
    }
}
