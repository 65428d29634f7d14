/*
 * Feedback screen that lists the user's earlier feedback and lets them send a new entry. onCreate
 * builds the title bar and input views, then loads the list from the server. Non-blank text is
 * sent through NetDataFeedback; on success the input is cleared and the list is fetched again, so
 * the new entry shows up. If the server asks for a new login during a send, the login screen is
 * opened.
 */
package com.vellenia.dgkwl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.vellenia.dgkwl.Bean.FadebackListItemBean;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.adapter.FadebackListAdapter;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.api.NetDataFeedback;
import com.vellenia.net.bean.ReBean;

import java.util.ArrayList;
import java.util.List;

public class FadebackActivity extends Activity {
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private Button fadeSubmitBt;
    private ListView historyFadeListView;
    private FadebackListAdapter adapter;
    private List<FadebackListItemBean> list = new ArrayList<>();
    /**
     * 请输入反馈内容
     */
    private EditText fadeContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fadeback);
        initView();
        getFeedbackList();
    }

    private void initView() {

        leftText = findViewById(R.id.left_text);
        titleText = findViewById(R.id.title_text);
        rightText = findViewById(R.id.right_text);
        rightText.setVisibility(View.GONE);
        //后退
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A full-width space keeps the label looking empty while the back arrow drawable sits
        // beside it.
        leftText.setText("　");

        Drawable drawable = getResources().getDrawable(R.mipmap.back);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; with empty bounds nothing visible would be drawn.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftText.setCompoundDrawables(drawable, null, null, null);
        titleText.setText(R.string.feedback);

        historyFadeListView = findViewById(R.id.historyFadeListView);
        fadeContent = findViewById(R.id.fadeContent);
        fadeSubmitBt = findViewById(R.id.fadeSubmitBt);

        fadeSubmitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty, and it is then ignored with
                // no message to the user. Non-blank text is sent with its surrounding spaces
                // removed.
                String str = fadeContent.getText().toString().trim();
                if (str.equalsIgnoreCase(""))
                    return;
                sendFeedBack(str);
            }
        });
    }

    //发送反馈
    private void sendFeedBack(String str) {
        NetDataFeedback dataFeedback = new NetDataFeedback();
        dataFeedback.add(str, new AbsRequestBack<JsonElement>(false) {
            @Override
            public void requestSuccessBack(JsonElement jsonElement) {

                // Clearing first and then reloading leaves the input ready for the next entry and
                // refreshes the history with the item just sent.
                fadeContent.setText("");
                getFeedbackList();
            }

            @Override
            public void requestReLoginBack() {
                super.requestReLoginBack();

                // This screen is not finished here, so it stays on the back stack under the login
                // screen.
                Intent mIntent = new Intent();
                mIntent.setClass(FadebackActivity.this, LoginActivity.class);
                startActivity(mIntent);
            }
        });


    }

    private void getFeedbackList() {
        NetDataFeedback dataFeedback = new NetDataFeedback();
        dataFeedback.getList(new AbsRequestBack<JsonElement>(false) {
            @Override
            public void requestSuccessBack(JsonElement jsonElement) {
                // A fresh adapter is built from each response, replacing the previous one rather
                // than updating it. This list is local to the callback and separate from the field
                // of the same name.
                List<FadebackListItemBean> list = ReBean.getList(jsonElement, FadebackListItemBean.class);
                adapter = new FadebackListAdapter(getApplicationContext(), list);
                historyFadeListView.setAdapter(adapter);
            }
        });

    }


}
