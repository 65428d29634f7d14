/*
 * Gates further use behind a consent dialog for the user agreement and privacy policy, shown only
 * for Chinese locales and only while PrivacyPolicyUserAgreementUtil reports no stored agreement.
 * Otherwise sure() runs at once. Two text links forward to ISeeContent and leave the dialog open.
 * The decline button dismisses it and calls cancel() without recording anything. Accept dismisses
 * it, records agreement, then calls sure(). As with the shared static dialog, a call made while it
 * is showing returns with no callback.
 */
package com.vellenia.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellenia.util.PrivacyPolicyUserAgreementUtil;
import com.vellenia.util.R;

import java.util.Locale;

/**
 * 提示dialog
 */
  

public class DialogPyUtil {

    //全局依赖的Dialog
    private static Dialog loadingDialog;

    public static void showPy(Activity activity, IPyCallback callback,ISeeContent seeContent){
        if (!"zh".equals(Locale.getDefault().getLanguage())){
            callback.sure();
            return;
        }
        if (PrivacyPolicyUserAgreementUtil.isAgreeed()){
            callback.sure();
            return;
        }
        // Reached only when consent is missing, so callers waiting on this path may never be
        // called back if a dialog is already up.
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            return;
        }
        View layout = LayoutInflater.from(activity).inflate(R.layout.user_agament_dialog, null);// 得到加载view
        RelativeLayout layout1 = layout.findViewById(R.id.dialog_view);// 加载布局

        loadingDialog = new Dialog(activity, R.style.loading_dialog);
        loadingDialog.setContentView(layout1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        TextView textView=layout.findViewById(R.id.view5);
        // The links do not dismiss, so after viewing a document the user comes back to the same
        // undecided dialog.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seeContent.goAgreement();
            }
        });
        TextView textView2=layout.findViewById(R.id.view7);
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seeContent.goPrivacy();
            }
        });


        layout.findViewById(R.id.notUseBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreement is not stored here, so the next showPy call shows the dialog again.
                loadingDialog.dismiss();
                callback.cancel();
            }
        });

        layout.findViewById(R.id.okBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // Agreement is recorded before sure() runs, so the callback already sees the
                // stored state.
                PrivacyPolicyUserAgreementUtil.setAgreeed();
                callback.sure();

            }
        });


        loadingDialog.show();
    }


    public interface IPyCallback{

        void sure();

        void cancel();

    }
    public interface ISeeContent{

        void goAgreement();

        void goPrivacy();
    }



}
