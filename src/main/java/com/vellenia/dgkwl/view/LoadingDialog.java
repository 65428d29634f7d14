/*
 * Builds a modal loading dialog. The Builder collects the message and the two cancel flags. create
 * inflates the layout, fills or hides the message, and applies the flags to a dialog with the
 * MyDialogStyle theme. Each create call builds a new dialog from the stored values.
 */
package com.vellenia.dgkwl.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vellenia.dgkwl.R;

/**
 * Modal loading dialog with an optional message. Dialog.dismiss() may be called from any thread:
 * it posts itself to the dialog's own looper.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Built in field initializers before onCreate, so it only stores values until create().
     */
    public static class Builder {
        private Context mContext;
        private String mMessage;
        /**
         * Both flags are false by default: neither Back nor a touch outside closes the dialog
         * unless enabled.
         */
        private boolean mCancelable = false;
        private boolean mCancelOutside = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCancelOutside(boolean cancelOutside) {
            mCancelOutside = cancelOutside;
            return this;
        }

        public LoadingDialog create() {
            // Inflated with no parent, so the root's layout parameters come from setContentView,
            // not from a container.
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null);
            TextView tipTextView = view.findViewById(R.id.tipTextView);
            // A null or empty message hides the text line entirely, leaving the rest of the
            // layout.
            if (TextUtils.isEmpty(mMessage)) {
                tipTextView.setVisibility(View.GONE);
            } else {
                tipTextView.setText(mMessage);
            }
            LoadingDialog dialog = new LoadingDialog(mContext, R.style.MyDialogStyle);
            dialog.setContentView(view);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelOutside);
            return dialog;
        }
    }
}
