/*
 * Static helpers that start activities. installApp opens a package URI through ACTION_VIEW with
 * the APK MIME type. openApp launches AppActivity with a store URL built from the app code.
 */
package com.evvolor.market.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evvolor.market.AppActivity;

public class Tools {
    private final static String TAG = "AHD.Tools";

    public static void installApp(Context ctx, String uriStr) {
        Uri uri = Uri.parse(uriStr);
        Log.v(TAG, "uri: " + uri.toString());
        installApp(ctx, uri);
    }

    public static void installApp(Context ctx, Uri uri) {
        Log.v(TAG, "uri: " + uri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because callers such as DownloadReceiver pass a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setDataAndType replaces the uri from the constructor and sets the MIME type alongside
        // it.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    public static void openApp(Context ctx, String code) {
        Intent intent = new Intent(ctx, AppActivity.class);
        String url = "http://m.appstore.example/app/" + code;
        intent.putExtra("url", url);
        intent.putExtra("code", code);
        intent.putExtra("usingTitle", true);

        ctx.startActivity(intent);
    }
}
