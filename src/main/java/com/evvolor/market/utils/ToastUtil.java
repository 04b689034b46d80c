/*
 * Shows toasts from string resources: the unknown-error toast is short, showToast is long, and
 * showToastWithDuration takes the duration from its caller.
 */
package com.evvolor.market.utils;

import android.content.Context;
import android.widget.Toast;

import com.evvolor.market.R;

public class ToastUtil {
    public static void showUnknownErrorToast(Context context) {
        Toast.makeText(context, R.string.notice_unknown_error, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        ToastUtil.showToastWithDuration(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * duration goes straight to Toast.makeText, which expects LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToastWithDuration(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
