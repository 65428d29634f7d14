/*
 * Shows the web content from BaseWebviewActivity inside a pull-to-refresh layout, adding an image
 * banner for one page type only. The web_type extra decides the banner: the value 4 fills it
 * through BannerHelp, and any other value hides it.
 */
package com.vellenia.dgkwl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellenia.context.activity.BaseWebviewActivity;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.view.BannerHelp;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseWebviewActivity implements View.OnClickListener {
private static final String TAG = WebViewActivity.class.getName();

    // 创建一个集合存放图片
    private List images = new ArrayList();

    private SwipeRefreshLayout swipeRefreshLayout;
    private Banner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The layout must be set before init looks up the banner and refresh views.
        setContentView(R.layout.activity_webview);
        images.add(R.mipmap.gundong1);
        images.add(R.mipmap.gundong1);
        images.add(R.mipmap.gundong1);

        init();
    }

    private void init() {
        banner = (Banner) findViewById(R.id.banner);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
        //下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a one-second delay it reloads the inherited webView and clears the spinner
                // straight away; WebView reloads asynchronously, so the spinner can disappear
                // before the page has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.reload();//刷新
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }, 1000);

            }
        });

        Intent intent = getIntent();
        // A missing extra defaults to 2, which hides the banner.
        int type = intent.getIntExtra("web_type", 2);
        if(type == 4){
            //banner赋值
            BannerHelp.setBanner(banner, this);
        }else{
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

    }

}
