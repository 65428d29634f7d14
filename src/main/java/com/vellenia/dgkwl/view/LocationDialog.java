/*
 * Shows a prompt asking the user to turn on location. Cancel finishes the hosting activity, and
 * confirm opens the system location settings screen for a result. The dialog is its own dismiss
 * listener, so each time it closes it checks the network and GPS providers and shows itself again
 * if neither is on. Both button actions cast the context to WelcomeActivity, so the dialog must be
 * built with that activity.
 */
package com.vellenia.dgkwl.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.activity.WelcomeActivity;

/**
 * 提示开启打开位置信息对话框
 */
public class LocationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private Context mContext; //上下文
    private Button cancelBut; //取消按钮
    private Button enterBut;  //确定按钮

    /**
     * Request code passed with the settings intent, so the host activity's onActivityResult can
     * tell when the location settings screen returns.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 2;//定位

    public LocationDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;           //上下文
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location); //设置视图
        init();                                   //初始化视图
        initView();                               //初始化功能
        // Registered here so every dismissal, by button or by back press, runs the provider
        // re-check in onDismiss.
        this.setOnDismissListener(this);
    }

    /**
     * 功能:初始化视图
     */
    private void init(){
        cancelBut = findViewById(R.id.cancel_but); //取消
        enterBut = findViewById(R.id.enter_but);   //确定
    }

    /**
     * 功能:初始化功能
     */
    private void initView() {
        cancelBut.setOnClickListener(this);
        enterBut.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_but:
                ((WelcomeActivity) mContext).finish();
                break;
            case R.id.enter_but:
                setLocationService();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 位置服务仍未开启时重新显示对话框
        if (!isLocationEnable(mContext)) {
            show();
        }
    }

    public void setLocationService()
    {
        // The settings screen is started through the activity rather than the dialog, so the
        // result goes to the activity's onActivityResult.
        Intent intent  = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((WelcomeActivity)mContext).startActivityForResult(intent,REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * True if either provider is enabled: with GPS off and network on it returns true, and only
     * when both are off does it return false.
     */
    public static final boolean isLocationEnable(Context context){
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(networkProvider || gpsProvider)return true;
        return false;
    }

}
