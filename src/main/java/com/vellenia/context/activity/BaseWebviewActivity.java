/*
 * Base for screens that show a web page in the shared layout. The static goWebAvtivity overloads
 * start a subclass with intent extras: either a type code with an optional parameter, or a URL,
 * plus an optional title. Every setContentView overload calls initView, which binds the views,
 * applies a passed title, wires the title buttons and web view callbacks, and then loads content.
 * A load failure shows a toast and closes the screen, and a missing type and URL does the same. A
 * title passed in the intent stays fixed; without one, page titles reported by the web view
 * replace it.
 */
package com.vellenia.context.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.net.R;
import com.vellenia.ui.SjtyWebView;

/**
 * web 加载界面，公共底座界面
 */

public abstract class BaseWebviewActivity extends AppCompatActivity {

    /**
     * Extra keys shared by the starters, which write them, and initView, which reads them.
     */
    private static final String key_web_type = "web_type";
    private static final String key_web_prama = "web_prama";
    private static final String key_web_url = "web_url";
    private static final String key_web_title = "web_title";

    protected ViewGroup titleRoot;
    protected ImageView leftIv;
    protected ImageView rightIv;

    protected TextView titleTv;
    protected SjtyWebView webView;
    protected String titleParams;



    /**
     * Empty or null prama and title are not added. The receiver then sees null, and for the title
     * that means page titles are shown instead.
     */
    public static void goWebAvtivity(Activity activity, int type, String prama,String title, Class<? extends BaseWebviewActivity> clazz) {
        Intent intent = new Intent(activity, clazz);
        intent.putExtra(key_web_type, type);
        if (!TextUtils.isEmpty(prama)) {
            intent.putExtra(key_web_prama, prama);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(key_web_title, title);
        }
        activity.startActivity(intent);
    }

    public static void goWebAvtivity(Activity activity, int type, String prama, Class<? extends BaseWebviewActivity> clazz) {
        goWebAvtivity(activity, type, prama,null,clazz);
    }

    /**
     * BaseStartActivity uses this form with types 1 and 2 and WebviewSimpleActivity for the
     * agreement and privacy pages.
     */
    public static void goWebAvtivity(Activity activity, int type, Class<? extends BaseWebviewActivity> clazz) {
        goWebAvtivity(activity, type, null, clazz);
    }

    /**
     * 定向到连接页面
     */
    public static void goWebAvtivity(Activity activity, String url,String title, Class<? extends BaseWebviewActivity> clazz) {
        Intent intent = new Intent(activity, clazz);
        intent.putExtra(key_web_url, url);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(key_web_title, title);
        }
        activity.startActivity(intent);
    }

    /**
     * 定向到连接页面
     */
    public static void goWebAvtivity(Activity activity, String url, Class<? extends BaseWebviewActivity> clazz) {
        goWebAvtivity(activity,url,null,clazz);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any layout given to setContentView must contain title_root, webview, left_im, right_im
        // and title_tv, because initView looks all of them up.
        setContentView(R.layout.activity_base_webview);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initView();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initView();
    }

    /**
     * Runs on every setContentView call, re-reading the intent and reloading the content each
     * time.
     */
    protected void initView(){
        titleRoot = findViewById(R.id.title_root);
        webView = findViewById(R.id.webview);
        leftIv = findViewById(R.id.left_im);
        rightIv = findViewById(R.id.right_im);
        titleTv = findViewById(R.id.title_tv);

        // titleParams is read before initTitle runs, so subclass title setup can check whether a
        // fixed title was passed.
        titleParams =  getIntent().getStringExtra(key_web_title);
        if(titleParams != null){
            titleTv.setText(titleParams);
        }
        initTitle();
        leftIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftIvClick();
            }
        });
        rightIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightIvClick() ;
            }
        });

        webView.setFailBack(new SjtyWebView.FailBack() {
            @Override
            public void fail(String msg) {
                Toast.makeText(BaseWebviewActivity.this,getText(R.string.loading_fail),Toast.LENGTH_SHORT).show();
                BaseWebviewActivity.this.finish();
            }
        });

        webView.setSupport(new SjtyWebView.ISupport() {
            @Override
            public void onReceivedTitle(String title) {
                BaseWebviewActivity.this.setTitle(title);
            }

            @Override
            public void goback() {
                BaseWebviewActivity.this.finish();
            }
        });

        // The type extra wins if both kinds are present; prama is null unless the type starter was
        // given a non-empty one.
        if(getIntent().hasExtra(key_web_type)) {
            webView.setType(getIntent().getIntExtra(key_web_type,2), getIntent().getStringExtra(key_web_prama)) ;
        }else if(getIntent().hasExtra(key_web_url)){
            webView.loadUrl(getIntent().getStringExtra(key_web_url));
        }else{
            Toast.makeText(this,getText(R.string.params_err),Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    protected void initTitle(){

    }

    /**
     * The default left button behaves as back; override it to change that.
     */
    protected void leftIvClick(){
        finish();
    }
    protected void rightIvClick(){

    }

    /**
     * Titles set through setTitle, including those reported by the page, update only the title
     * view and only while no title extra was passed; super.setTitle is never called.
     */
    @Override
    public void setTitle(CharSequence title) {
        if(titleParams == null){
            titleTv.setText(title);
        }

    }
}
