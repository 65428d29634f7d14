/*
 * Lists users in a RecyclerView, each row showing a name, a creation time and an avatar chosen
 * from sex and age, plus a selection mark that appears only in edit mode. The list is held by
 * reference. Clicks are forwarded by position to an OnItemClick listener: row taps always,
 * selection taps only for users with a name. Because onBindViewHolder reads isCompile at bind
 * time, rows must be rebound after setCompile before the marks change.
 */
package com.vellenia.dgkwl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.backstage.entity.clientUserInfo;
import com.vellenia.dgkwl.R;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolde> {

    // 创建一个集合存放用户信息
    private List<clientUserInfo> userList;
    private Context mContext;
    /**
     * setCompile changes this flag without notifying the adapter, so rows already on screen keep
     * their old marks until they are rebound.
     */
    private boolean isCompile = false;//标记是否点击编辑状态
    private Bitmap bitmap;
    private OnItemClick onItemClick;
    public RecyclerAdapter(Context mContext, List<clientUserInfo> userList) {
        this.mContext = mContext;
        this.userList = userList;
    }

    public boolean isCompile() {
        return isCompile;
    }

    public void setCompile(boolean compile) {
        isCompile = compile;
    }

    @Override
    public MyViewHolde onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the item's root layout parameters are not taken from the
        // RecyclerView.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_layout, null, false);
        MyViewHolde holde = new MyViewHolde(v);
        return holde;
    }

    @Override
    public void onBindViewHolder(final MyViewHolde holde, final int postion) {
        final clientUserInfo clientUser = userList.get(postion);
        holde.textName.setText(clientUser.getName());

        // A missing or empty creation time shows the no-records text instead.
        if(clientUser.getCreateTime() == null || "".equals(clientUser.getCreateTime())){
            holde.textTime.setText(mContext.getResources().getString(R.string.no_records));
        }else{
            holde.textTime.setText(clientUser.getCreateTime());
        }

        //普通男女的默认头像
        holde.headImage.setImageResource(R.mipmap.icon_female);
        //点击编辑后第一个不显示可编辑状态
        if(isCompile){
            //如果点击编辑状态
            if(postion > 0){
                if(clientUser.getName() == null || "".equals(clientUser.getName())){
                    holde.selectImage.setVisibility(View.INVISIBLE);
                }else{
                    holde.selectImage.setVisibility(View.VISIBLE);
                }
            }else{
                holde.selectImage.setVisibility(View.INVISIBLE);
            }
        }else{
            //非编辑状态
            holde.selectImage.setVisibility(View.INVISIBLE);
        }
        // A user without a name is labelled with the oneself string, which overrides the name set
        // above.
        if(clientUser.getName() == null || clientUser.getName().equals("")){
            //如果信息为空只显示（本人，已设置）
            holde.textName.setText(mContext.getResources().getString(R.string.oneself));
            holde.headImage.setImageResource(R.mipmap.icon_female);
        }else{
            holde.textName.setText(clientUser.getName());
            // Sex 1 picks the male icons and any other value the female ones; ages under 25, then
            // under 45, then the rest choose among three icons, so sex 1 at age 45 gets
            // icon_gradefa.
            if(clientUser.getSex() == 1){
                //如果是男
                if(clientUser.getAge() < 25){//青年男
                    holde.headImage.setImageResource(R.mipmap.icon_boy);
                }else if(clientUser.getAge() < 45){//中年男
                    holde.headImage.setImageResource(R.mipmap.icon_male);
                }else{
                    holde.headImage.setImageResource(R.mipmap.icon_gradefa);
                }
            }else{
                if(clientUser.getAge() < 25){//青年女
                    holde.headImage.setImageResource(R.mipmap.icon_girl);
                }else if(clientUser.getAge() < 45){//中年女
                    holde.headImage.setImageResource(R.mipmap.icon_female);
                }else{
                    holde.headImage.setImageResource(R.mipmap.icon_gradema);
                }
            }
        }

        //状态判断
        holde.selectImage.setSelected(clientUser.isSelect());

        holde.selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果名字为空代表用户没有选（本人，已设置）
                if(clientUser.getName() == null || "".equals(clientUser.getName())){

                }else{
                    // onItemClick must be set before the first tap, because both click handlers
                    // call it without checking for null.
                    onItemClick.itemSelect(postion);
                }
            }
        });


        holde.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.itemClick(postion);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class MyViewHolde extends RecyclerView.ViewHolder {

        RelativeLayout relativeLayout;
        //名字
        TextView textName;
        //时间
        TextView textTime;
        //头像
        ImageView headImage;
        //是否选中状态
        ImageView selectImage;

        public MyViewHolde(View v) {
            super(v);
            relativeLayout = (RelativeLayout) v.findViewById(R.id.qiehuan_rel);
            textName = (TextView) v.findViewById(R.id.name_text);
            textTime = (TextView) v.findViewById(R.id.time_text);
            headImage = (ImageView) v.findViewById(R.id.head_image);
            selectImage = (ImageView) v.findViewById(R.id.select_image);
        }
    }

    /**
     * 创建一个接口
     */
    public interface OnItemClick {
        void itemClick(int pos);

        void itemSelect(int pos);
    }

    public OnItemClick getOnItemClick() {
        return onItemClick;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

}
