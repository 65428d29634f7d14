/*
 * Landing screen that checks the stored token with the server, then lets the user pick one of two
 * device screens. A tap on either option records the choice in clickType and starts the IBleCheck
 * prerequisite check. When that check reports completion through checkPrerequisiteCompletioned,
 * clickType decides which MainActivity is opened. Permission results are shown as long toasts, and
 * activity results are forwarded to IBleCheck as well as to the Activity.
 */
package com.vellenia.dgkwl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.hjq.permissions.OnPermissionCallback;
import com.vellenia.blelibrary.IBleCheck;
import com.vellenia.dgkwl.R;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.api.NetDataAuth;

import java.util.List;

public class ChooseActivity extends Activity implements IBleCheck {

    private TextView leftText;
    private TextView titleText;
    private TextView rightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        initView();


        // The token check runs on every creation. Both callbacks only defer to the AbsRequestBack
        // defaults and add nothing of their own.
        new NetDataAuth().inspectToken(new AbsRequestBack<JsonElement>(){
            @Override
            public void requestFailAlway(String err) {
                super.requestFailAlway(err);

            }

            @Override
            public void requestSuccessBack(JsonElement jsonElement) {
                super.requestSuccessBack(jsonElement);

            }
        });

    }

    private void initView() {
        float density = getResources().getDisplayMetrics().density;
        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        // Logs the screen width in pixels, the density and the width in dp; for example 1080 px at
        // density 3.0 gives 360 dp.
        Log.e("TAG", "initView: w " + deviceWidth + ",d" + density + ",  dp:" + deviceWidth / density);

        leftText = findViewById(R.id.left_text);
        titleText = findViewById(R.id.title_text);
        rightText = findViewById(R.id.right_text);

        // The shared title bar is reused here with both side buttons hidden, so only the app name
        // shows.
        rightText.setVisibility(View.GONE);
        leftText.setVisibility(View.GONE);
        titleText.setText(R.string.app_name);

        findViewById(R.id.xueyaji_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickType must be set before the check starts, because the completion callback
                // reads it to pick the target screen.
                clickType = 0;
                checkPrerequisiteAndCompletion(ChooseActivity.this);

            }
        });

        findViewById(R.id.tiwenji_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickType = 1;
                checkPrerequisiteAndCompletion(ChooseActivity.this);
            }
        });
    }

    /**
     * Starts at -1, meaning no choice yet. A value of 0 opens MainActivity in this package, and
     * any other value, -1 included, opens the thermometer package's MainActivity.
     */
    int clickType = -1;

    /**
     * 准备工作完成   BLE 初始化完成
     */
    @Override
    public void checkPrerequisiteCompletioned() {
        if (clickType == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, com.vellenia.dgkwl.thermometer.activity.MainActivity.class);
            startActivity(intent);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Calls the IBleCheck default as well as the Activity one, so the interface sees every
        // activity result this screen receives.
        IBleCheck.super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public OnPermissionCallback getOnPermissionCallback() {
        // A new callback is built on each call. A grant shows the info text and a denial shows the
        // permission text, whatever the all or never flags say.
        return new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                Toast.makeText(ChooseActivity.this, R.string.permissions_text_info, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                Toast.makeText(ChooseActivity.this, R.string.permissions_text, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Supplies this screen as the Activity that the IBleCheck default methods work with.
     */
    @Override
    public Activity getActivity() {
        return ChooseActivity.this;
    }

}
