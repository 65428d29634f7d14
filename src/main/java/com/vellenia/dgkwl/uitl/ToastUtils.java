/*
 * Keeps a single static Toast, so each call replaces the visible text instead of queuing another
 * toast, and the Context from the first call stays with it.
 */
package com.vellenia.dgkwl.uitl;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	private static Toast toast;

	private static Context context;

	public static void showToast(Context c, String text) {
		if (toast == null) {
			toast = Toast.makeText(c, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}



}
