/*
 * Opens the downloading, app list and app page screens from a given context, passing screen
 * parameters as intent extras. Every open first calls isClickTooFast, which shares one static
 * lastClickTime across all methods, so any open within 500 ms of an earlier accepted one is
 * dropped.
 */
package com.evvolor.market.utils;

import android.content.Context;
import android.content.Intent;

import com.evvolor.market.AppActivity;
import com.evvolor.market.AppListActivity;
import com.evvolor.market.DownloadingActivity;

public class JumpUtil {
    /**
     * End of the current blocking window in epoch milliseconds; it starts at 0, so the first click
     * always passes.
     */
    private static long lastClickTime;

    public static void openDownloading(Context from) {
        if (isClickTooFast()) { return; }

        Intent intent = new Intent(from, DownloadingActivity.class);
        from.startActivity(intent);
    }

    public static void openAppListByOrder(
        Context from, String title, String category, String order
    ) {
        // The category string travels as the type extra, and the numeric category is 0.
        openAppList(from, title, category, order, 0);
    }

    public static void openHotAppList(Context from, String title, int categoryId) {
        // Hot lists send an empty type and carry the numeric category id instead.
        openAppList(from, title, "", "hot", categoryId);
    }

    public static void openLatestAppList(Context from, String title, String category) {
        openAppList(from, title, category, "latest", 0);
    }

    public static void openAppList(
        Context from, String title, String appType,
        String order, int categoryId
    ) {
        if (isClickTooFast()) { return; }

        Intent intent = new Intent(from, AppListActivity.class);
        intent.putExtra("name", title);
        intent.putExtra("type", appType);
        intent.putExtra("order", order);
        intent.putExtra("category", categoryId);

        from.startActivity(intent);
    }

    public static void openAppPage(Context from, String appCode, String appName, String iconUrl) {
        if (isClickTooFast()) { return; }

        Intent intent = new Intent(from, AppActivity.class);
        intent.putExtra("code", appCode);
        intent.putExtra("name", appName);
        intent.putExtra("icon", iconUrl);

        from.startActivity(intent);
    }

    /**
     * lastClickTime holds when the block ends, not when the click happened: a click at t=1000 sets
     * it to 1500, a click at 1200 returns true and leaves it unchanged, and a click at 1500 passes
     * and moves it to 2000.
     */
    public static boolean isClickTooFast() {
        long interval = 500;

        if (System.currentTimeMillis() < lastClickTime) {
            LogUtil.debug("AH:JumpTo", "Click too fast");
            return true;
        }

        lastClickTime = System.currentTimeMillis() + interval;
        return false;
    }
}
