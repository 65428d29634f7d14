/*
 * Lists the client users returned by GetNetData.GetClientUser, using the session header saved at
 * login under headerStr, and lets the user add, delete or pick one. Intent extras choose the mode:
 * thermometer history, ordinary history, or a picker that returns the tapped user as the activity
 * result. Each network callback becomes a Message, what 3 carrying the new list or what 9 an error
 * string, and the handler field applies it to the list and refresh layout. The right title button
 * toggles edit mode: selected rows collect their ids, and leaving edit mode sends one delete
 * request and reloads the list.
 */
package com.vellenia.dgkwl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.NetConstant;
import com.vellenia.backstage.entity.ClientUser;
import com.vellenia.backstage.entity.clientUserInfo;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.adapter.RecyclerAdapter;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.dgkwl.view.CycleWheelView;

import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends Activity implements View.OnClickListener, RecyclerAdapter.OnItemClick {
    private TextView leftText, titleText, rightText;
    private RecyclerView recyclerView;
    private RecyclerAdapter recyclerAdapter;
    /**
     * True while in edit mode, where rows are selected for deletion and the add button is not
     * clickable.
     */
    private boolean isCompile = false;
    private Button addButton;
    private GetNetData getNetData;
    private List<clientUserInfo> userList;
    private String header;
    private RefreshLayout refreshLayout;
    /**
     * Number of rows currently flagged as selected, recounted on every itemSelect.
     */
    private int selectNumber = 0;


    /**
     * Mode flags from the launching Intent; isLookOver defaults to true, the others to false.
     * isThermomererHis is checked first in itemClick, and isThermomerer picks 1 or 0 for the list
     * request.
     */
    private boolean isLookOver = true;
    private boolean isThermomererHis = false;
    private boolean isThermomerer = false;
    /**
     * Like isLookOver being false, this hides editing and adding and retitles the screen for
     * picking a user.
     */
    private boolean isChang = false;
    /**
     * Family id of the first user in the last loaded list; sent with delete requests and left
     * unchanged when a load returns no users.
     */
    private String familyId;
    /**
     * Ids of selected users as strings, toggled in itemSelect and cleared once a delete request
     * has been sent.
     */
    private List<String> list = new ArrayList<>();
    /**
     * Array copy of list built when edit mode ends and passed to DelectMember.
     */
    private String[] uids;
    private boolean DeleteOrNot = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        getNetData = new GetNetData(this);
        header = SharedPreferencesUtil2.getString(this, "headerStr");
        Intent intent = getIntent();
        if (intent != null) {
            isLookOver = intent.getBooleanExtra("isLookOver", true);
            isThermomererHis = intent.getBooleanExtra("isThermomererHis", false);
            isThermomerer = intent.getBooleanExtra("isThermomerer", false);
            isChang = intent.getBooleanExtra("isChang", false);
        }
        init();
        initView();
    }

    private void init() {
        leftText = findViewById(R.id.left_text);
        titleText = findViewById(R.id.title_text);
        rightText = findViewById(R.id.right_text);
        recyclerView = findViewById(R.id.recycleview);
        addButton = findViewById(R.id.add_button);
    }

    private void initView() {
        // A full-width space keeps the text non-empty so the back arrow drawable still has a view
        // to sit beside.
        leftText.setText("　");
        Drawable drawable = getResources().getDrawable(R.mipmap.back);
        // setCompoundDrawables draws with the bounds as given, so they are set to the drawable's
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftText.setCompoundDrawables(drawable, null, null, null);
        rightText.setText(getResources().getString(R.string.compile));
        leftText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        addButton.setOnClickListener(this);
        userList = new ArrayList<>();
        recyclerAdapter = new RecyclerAdapter(this, userList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.notifyDataSetChanged();
        recyclerAdapter.setOnItemClick(this);
        // Picker mode: hides the edit and add buttons and shows the change title.
        if (!isLookOver || isChang) {
            rightText.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.change));
        }
        refreshLayout = findViewById(R.id.refreshLayout);
        // Requests a refresh on opening; the list itself is loaded through the refresh listener
        // set next.
        refreshLayout.autoRefresh();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                // Ends the refresh as failed after 2000 ms whatever happens; the handler ends it
                // again with the actual result when one arrives.
                refreshlayout.finishRefresh(2000, false);
                // Both outcomes are forwarded as Messages so that list and view changes run in the
                // handler, not in the network callback.
                getNetData.GetClientUser(header, isThermomerer ? 1 : 0, new GetNetData.CallBackObject() {
                    @Override
                    public void successCallback(Object obj) {
                        Message message = new Message();
                        message.what = 3;
                        message.obj = obj;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void failCallback(String str) {
                        Message message = new Message();
                        message.what = 9;
                        message.obj = str;
                        handler.sendMessage(message);
                    }
                });
            }
        });
    }
    /**
     * Created while the activity is constructed, so without an explicit looper it handles messages
     * on that thread; what 3 replaces the list, what 9 shows an error.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // Refills in place, keeping the same list object that was handed to the
                    // adapter in initView.
                    userList.clear();
                    userList.addAll((List<clientUserInfo>) msg.obj);
                    if (userList.size() > 0) {
                        familyId = userList.get(0).getFamilyId();
                    }
                    refreshLayout.finishRefresh(true);
                    recyclerAdapter.notifyDataSetChanged();
                    break;
                case 9:
                    refreshLayout.finishRefresh(false);
                    String err = (String) msg.obj;
                    ToastUtils.showToast(MemberActivity.this, err);
                    break;
            }
        }
    };
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_text:
                finish();
                break;
            case R.id.title_text:

                break;
            case R.id.right_text:
                // Each press flips edit mode; entering it only changes the label and disables
                // adding, while leaving it is where deletion happens.
                isCompile = !isCompile;
                if (isCompile) {
                    rightText.setText(getString(R.string.accomplish));
                    addButton.setClickable(false);
                } else {
                    // Copies the collected ids into uids; with none selected no request is sent
                    // and edit mode simply ends.
                    uids = new String[list.size()];
                    for(int i=0;i<list.size();i++){
                        uids[i] = list.get(i);
                    }
                    if (uids.length>0){
                        // Deletes all selected users in one request with the current familyId; on
                        // success the list is reloaded, and the first user of the new list, when
                        // there is one, is put under clientUserInfo in a RESULT_OK intent.
                        getNetData.DelectMember(header,uids, familyId, new GetNetData.CallBackString() {
                            @Override
                            public void successCallback(String str) {
                                getNetData.GetClientUser(header, isThermomerer ? 1 : 0, new GetNetData.CallBackObject() {
                                    @Override
                                    public void successCallback(Object obj) {
                                        Intent intent = new Intent();
                                        List<clientUserInfo>mList = (List<clientUserInfo>)obj;
                                        if (mList.size()>0){
                                            intent.putExtra("clientUserInfo",mList.get(0));
                                        }
                                        setResult(RESULT_OK, intent);
                                        Message message = new Message();
                                        message.what = 3;
                                        message.obj = obj;
                                        handler.sendMessage(message);
                                    }
                                    @Override
                                    public void failCallback(String str) {
                                        Message message = new Message();
                                        message.what = 9;
                                        message.obj = str;
                                        handler.sendMessage(message);
                                    }
                                });
                            }
                            @Override
                            public void failCallback(String str) {
                                Message message = new Message();
                                message.what = 9;
                                message.obj = str;
                                handler.sendMessage(message);
                            }
                        });
                        // These run as soon as the request is sent, not in its callback, so the
                        // collected ids are dropped even when the delete fails.
                        DeleteOrNot = true;
                        list.clear();
                    }
                    rightText.setText(getString(R.string.compile));
                    addButton.setClickable(true);
                }
                // Passes the new mode to the adapter and redraws every row.
                recyclerAdapter.setCompile(isCompile);
                recyclerAdapter.notifyDataSetChanged();
                break;
            case R.id.add_button:
                //对话框的内容布局
                View layout = LayoutInflater.from(this).inflate(R.layout.add_member_layout, null, false);
                final EditText nameEt = layout.findViewById(R.id.name_editText);
                final EditText ageEt = layout.findViewById(R.id.age_editText);
                final EditText phoneEt = layout.findViewById(R.id.phone_editText);
                RadioButton nanButton = layout.findViewById(R.id.nan_radioButton);
                RadioButton nvButton = layout.findViewById(R.id.nv_radioButton);

                final Button okButton = layout.findViewById(R.id.ok_buttton);
                // Tapping the age field opens the wheel dialog, which writes the chosen number
                // into this field.
                ageEt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAgeDialog(ageEt);
                    }
                });

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //设置对话框内容
                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);//可以取消
                alertDialog.show();
                //确定按钮
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All spaces are removed before checking, e.g. 123 4567 8901 becomes
                        // 12345678901, which meets the exactly-11-characters rule.
                        String name = nameEt.getText().toString().replaceAll(" ","");
                        String age =ageEt.getText().toString().replaceAll(" ","");
                        String phone =phoneEt.getText().toString().replaceAll(" ","");
                        // Checks run in the order empty phone, phone length, empty name, each
                        // stopping at its first failure with its own toast; age is optional.
                        if (phone == null || "".equals(phone)) {
                            ToastUtils.showToast(MemberActivity.this,getResources().getString(R.string.enter_phone));
                            return;
                        }else if(phone.length()!=11){
                            ToastUtils.showToast(MemberActivity.this,getResources().getString(R.string.phone_err));
                            return;
                        }
                        if(name==null||name.equals("")){
                            ToastUtils.showToast(MemberActivity.this,getResources().getString(R.string.enter_your_name));
                            return;
                        }
                        clientUserInfo clientUserInfo=new clientUserInfo();
                        ClientUser clientUser=new ClientUser();
                        clientUser.setPhone(phone);
                        clientUserInfo.setName(name);
                        // An empty age field leaves the age unset instead of parsing it.
                        if (!"".equals(age)) {
                            clientUserInfo.setAge(Integer.parseInt(age));
                        }
                        // Sex is 1 when the first radio button is checked and 0 otherwise,
                        // including when neither is checked.
                        clientUserInfo.setSex(nanButton.isChecked() ? 1 : 0);
                        clientUser.setClientUserInfo(clientUserInfo);
                        clientUser.setProductId(NetConstant.PRODUCT_ID);
                        // On success the list is reloaded through the handler; an add failure is
                        // shown as a toast straight from the callback.
                        getNetData.AddClientUser(clientUser, header, new GetNetData.CallBackString() {
                            @Override
                            public void successCallback(String obj) {
                                getNetData.GetClientUser(header, isThermomerer ? 1 : 0, new GetNetData.CallBackObject() {
                                    @Override
                                    public void successCallback(Object obj) {
                                        Message message = new Message();
                                        message.what = 3;
                                        message.obj = obj;
                                        handler.sendMessage(message);
                                    }
                                    @Override
                                    public void failCallback(String str) {
                                        Message message = new Message();
                                        message.what = 9;
                                        message.obj = str;
                                        handler.sendMessage(message);
                                    }
                                });
                            }

                            @Override
                            public void failCallback(String str) {
                                ToastUtils.showToast(MemberActivity.this,str);
                            }
                        });
                        // The form closes as soon as the request is sent, without waiting for its
                        // result.
                        alertDialog.dismiss();
                    }
                });

                break;
        }
    }

    /**
     * Highest age on the wheel; labels run from 0 to timerMax inclusive, 150 entries.
     */
    private int timerMax = 149;
    /**
     * The wheel writes the age into ageEt on every selection, so both buttons only dismiss;
     * cancelling keeps whatever value was last scrolled to.
     */
    private void showAgeDialog(final EditText ageEt) {
        //对话框的内容布局
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_age, null, false);
        CycleWheelView labelView = layout.findViewById(R.id.cycleWheel);
        initWheelData(labelView, ageEt);
        RelativeLayout timerView = findViewById(R.id.timerView);
        Button cancelBt = layout.findViewById(R.id.cancelBt);
        Button sureBt = layout.findViewById(R.id.sureBt);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框内容
        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);//可以取消
        alertDialog.show();
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        sureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    public void initWheelData(CycleWheelView wheelView, final EditText ageEt) {
        List<String> labels = new ArrayList<>();
        // Each label equals its position, so position 30 carries label 30 and writing the position
        // gives the shown number.
        for (int i = 0; i <= timerMax; i++) {
            labels.add(i+"");
        }
        wheelView.setLabels(labels);
        wheelView.setLabelSelectColor(Color.parseColor("#403f3f"));
        wheelView.setCycleEnable(true);
        wheelView.setSelection(0);
        try {
            // setWheelSize declares a checked exception; on failure the stack trace is printed and
            // the remaining setup still runs.
            wheelView.setWheelSize(5);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        wheelView.setAlphaGradual(0.6f);
        wheelView.setDivider(Color.parseColor("#403f3f"), 1);
        wheelView.setSolid(Color.WHITE, Color.WHITE);
        wheelView.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                ageEt.setText(""+position);
            }
        });
    }


    @Override
    public void itemClick(int i) {
        // Thermometer history mode is checked before isLookOver. In both history modes a tap
        // navigates only while the right label reads the compile text, which rules out edit mode,
        // where it shows accomplish or a delete count.
        if (isThermomererHis) {
            if (rightText.getText().toString().equals(getString(R.string.compile))) {
                Intent thermomerHisIntent = new Intent(this, com.vellenia.dgkwl.thermometer.activity.HistoryActivity.class);
                thermomerHisIntent.putExtra("userId", userList.get(i).getuID());
                thermomerHisIntent.putExtra("name", userList.get(i).getName());
                startActivity(thermomerHisIntent);
            }
        } else {
            if (isLookOver) {
                if (rightText.getText().toString().equals(getString(R.string.compile))) {
                    Intent historyIntent = new Intent(this, HistoryActivity.class);
                    historyIntent.putExtra("userId", userList.get(i).getuID());
                    historyIntent.putExtra("name", userList.get(i).getName());
                    startActivity(historyIntent);
                }
            } else {
                // Picker mode returns the tapped user under clientUserInfo with RESULT_OK and
                // closes; no edit-mode check is needed because the edit button is hidden in this
                // mode.
                Intent intent = new Intent();
                //把返回数据存入Intent
                intent.putExtra("clientUserInfo", userList.get(i));
                //设置返回数据
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void itemSelect(int i) {
        // Toggles the row's flag and redraws, then recounts the flags over the whole list.
        userList.get(i).setSelect(!userList.get(i).isSelect());

        recyclerAdapter.notifyDataSetChanged();
        int select = 0;
        for (clientUserInfo model : userList) {
            if (model.isSelect()) {
                select++;
            }
        }
            // Ids are toggled separately from the flag, as strings: an id already present is
            // removed, a missing one is added.
            if (list.contains(""+userList.get(i).getId())){
                list.remove(""+userList.get(i).getId());
            }else {
                list.add(""+userList.get(i).getId());
            }
        Log.e("list",list.toString());
        selectNumber = select;
            // With nothing selected the label returns to accomplish; otherwise it shows the delete
            // text with the count, e.g. two selected rows give the delete label followed by (2).
            if (selectNumber == 0) {
                rightText.setText(getString(R.string.accomplish));
            } else {
                rightText.setText(getString(R.string.delect) + "(" + selectNumber + ")");
            }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
