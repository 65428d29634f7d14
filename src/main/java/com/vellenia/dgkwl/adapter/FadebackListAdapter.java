/*
 * Binds a list of feedback entries to ListView rows, each showing a numbered question, the reply
 * and the update time. Recycled rows are reused through a HolderView kept in the view tag. The
 * adapter reads the list passed to the constructor directly, so it stays shared with the caller.
 */
package com.vellenia.dgkwl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellenia.dgkwl.Bean.FadebackListItemBean;
import com.vellenia.dgkwl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈列表的List适配器
 */
public class FadebackListAdapter extends BaseAdapter {

    private Context context;
    public List<FadebackListItemBean> dataList; // 反馈条目的集合


    /**
     * 构造方法
     */
    public FadebackListAdapter(Context context, List<FadebackListItemBean> itemBean) {
        List<String> image_urls = new ArrayList<>();
        this.context = context;
        this.dataList = itemBean;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        HolderView holderView;
        // 判断view为空，不为空就重用
        if (convertView == null) {
            // Inflating with a null parent means the root layout parameters of the item layout are
            // not applied against the ListView.
            view = LayoutInflater.from(context).inflate(R.layout.fadeback_list_item, null);
            holderView = new HolderView();
            holderView.questions = (TextView) view.findViewById(R.id.questions);
            holderView.reback = (TextView) view.findViewById(R.id.reback);
            holderView.timeText = (TextView) view.findViewById(R.id.timeText);
            view.setTag(holderView);
        } else {
            view = convertView;
            holderView = (HolderView) view.getTag();
        }
        //设置文字
        holderView.questions.setText(position + 1 + "." + dataList.get(position).getContext());
        // A missing reply and the literal text null, in any letter case, both show as an empty
        // reply; any other text is shown as it is.
        if (dataList.get(position).getProcessing() == null
                || (dataList.get(position).getProcessing() != null && dataList.get(position).getProcessing().equalsIgnoreCase("null"))
                ) {
            holderView.reback.setText("");
        } else {
            holderView.reback.setText(dataList.get(position).getProcessing());
        }
        // The update time is shown exactly as the bean holds it, with no formatting.
        holderView.timeText.setText(dataList.get(position).getUpdateTime());
        return view;

    }

    public class HolderView {
        public TextView questions;
        public TextView reback;
        public TextView timeText;
    }
}
