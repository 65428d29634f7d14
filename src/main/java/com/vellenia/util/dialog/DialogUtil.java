/*
 * Builds and immediately shows full-width dialogs from a layout resource, either anchored to the
 * bottom or centered, and returns each so callers can find views in it and dismiss it. Both use
 * the dialog_bottom_full style and the share_animation window animation, and both close on the
 * back key or an outside touch. Private helpers work out a month's day count with Gregorian
 * leap-year rules and fill a list with day labels from it.
 */
package com.vellenia.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.vellenia.util.R;

import java.util.List;

public class DialogUtil {
    /**
     * Dialog from the bottom of the screen pop up
     * @param context Context
     * @param layoutId LayoutId
     * @return Dialog
     */
    public static Dialog showWithButtom(Context context, int layoutId) {
        View dialogView = View.inflate(context, layoutId, null);
        Dialog dialog = new Dialog(context, R.style.dialog_bottom_full);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        // Set the position
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.share_animation);
        window.setContentView(dialogView);
        // Full screen width, height of the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        return dialog;
    }

    /**
     * Centering of the Dialog
     * @param context Context
     * @param layoutId LayoutId
     * @return Dialog
     */
    public static Dialog showWithCenter(Context context, int layoutId) {
        View dialogView = View.inflate(context, layoutId, null);
        Dialog dialog = new Dialog(context, R.style.dialog_bottom_full);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        // Set the position
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.share_animation);
        window.setContentView(dialogView);
        // Both sides are MATCH_PARENT, so the window spans the full width and height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        return dialog;
    }

    /**
     * Fills the list with the day labels of the given month
     */
    private static void setDdList(Context context, int year, int month, List<String> listDd) {
        int days = getMonthDays(year, month);
        String dd = context.getString(R.string.dd);
        // Clearing first means a reused list holds only this month's labels.
        listDd.clear();
        // Example: February 2023 gives 28 labels, the numbers 1 to 28 each followed by the dd
        // string.
        for (int i = 1; i < days + 1; i++) {
            listDd.add(i + dd);
        }
    }

    /**
     * Get the number-of-days of this month
     */
    private static int getMonthDays(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            // Determine whether or not the leap year
            case 2:
                // Example: 2000 gives 29 (divisible by 400), 1900 gives 28 (by 100, not 400), 2024
                // gives 29.
                if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0))
                    return 29;
                else
                    return 28;
            // A month outside 1 to 12 falls through to 31 instead of failing.
            default:
                return 31;
        }
    }

    private static boolean wheelPickerCyclic = false;

    /**
     * Both methods carry a value of type T, so confirm and cancel can each pass data back.
     */
    public interface DialogCallback<T> {
        void suerBack(T t);
        void cancel(T t);
    }
}
