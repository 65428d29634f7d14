/*
 * Shows a non-cancelable explanation dialog before a permission step, but only when the default
 * locale's language is Chinese; for any other language it calls sure() at once. A single static
 * Dialog is shared across calls, so a request made while it is showing returns without invoking
 * the callback at all. The OK button is the only way out: it dismisses the dialog, then calls
 * sure().
 */
package com.vellenia.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellenia.util.R;

import java.util.Locale;

/**
 * 提示dialog
 */
  

public class DialogPermissionUtil {

    //全局依赖的Dialog
    private static Dialog loadingDialog;

    public static void showPermissionDesc( Activity activity, String desc,IPerCallback callback){
        if (!"zh".equals(Locale.getDefault().getLanguage())){
            callback.sure();
            return;
        }
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            return;
        }
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_permission, null);// 得到加载view
        ViewGroup layout1 = layout.findViewById(R.id.dialog_view);// 加载布局
        TextView t1=layout.findViewById(R.id.view1);

        // With a null desc the text already set in the layout stays in place.
        if (desc!=null){
            t1.setText(desc);
        }
        // The field is replaced on each call, so the OK listener dismisses the dialog created by
        // the latest call.
        loadingDialog = new Dialog(activity, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setContentView(layout1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        layout.findViewById(R.id.okBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                callback.sure();

            }
        });

        loadingDialog.show();
    }


    public interface IPerCallback{

        void sure();

    }



}
