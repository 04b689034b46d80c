/*
 * Decides how links followed inside a hosted WebView are handled. App pages open through
 * Tools.openApp, download pages load in the WebView, direct download links go to downApp, other
 * hosts under the same domain open in a new WebActivity, and any other address goes to an external
 * app. It also shows a cancellable spinner during each page load and builds the user agent shared
 * by page loads and downloads.
 */
package com.evvolor.market.views;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvolor.market.R;
import com.evvolor.market.WebActivity;
import com.evvolor.market.components.Tools;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyWebViewClient extends WebViewClient {

    private final String TAG = "AHD.MyWebViewClient";
    /**
     * One dialog reused across loads: onPageStarted sets it up and shows it, and onPageFinished
     * dismisses it.
     */
    protected ProgressDialog onLoading;
    /**
     * Stored from the constructor; the overrides below work from the url argument they receive
     * instead.
     */
    protected String url;

    public MyWebViewClient(ProgressDialog onLoading, String url) {
        this.onLoading = onLoading;
        this.url = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        final Context context = view.getContext();

        Pattern patten1 = Pattern.compile("^http://m\\.market\\.example/app/(.*)$");
        Pattern patten2 = Pattern.compile("^http://m\\.market\\.example/down/.*$");
        Pattern patten3 = Pattern.compile("^http://dl\\.market\\.example/down\\.do/.*$");
        // Matches any host under the domain, including the m. and dl. hosts above, so it has to be
        // tested after the specific patterns.
        Pattern patten4 = Pattern.compile("http://[^/]*\\.market\\.example/.*$");

        // Returning true stops the WebView from loading the link itself; only the second pattern
        // sets false and lets the page load in place.
        boolean handled = true;

        Matcher m = patten1.matcher(url);
        if (m.matches()) {
            String code = m.group(1);
            Tools.openApp(context, code);
        } else {
            if (patten2.matcher(url).matches()) {
                handled = false;
            } else if (patten3.matcher(url).matches()) {
                Log.v(TAG, "Do download: " + url);
                downApp(view, url);
            } else if (patten4.matcher(url).matches()) {
                Log.w(TAG, "Unexpected link: " + url);
                // load here
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("usingTitle", false);
                context.startActivity(intent);
            } else {
                // out link
                Log.d(TAG, "Out link: " + url);
                // ACTION_VIEW lets the system choose a browser or another app, and the flag starts
                // that app in its own task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // handled stays true, so when no app can open the link it is only logged and
                    // the WebView does not load it either.
                    Log.w(TAG, "No app opens: " + url);
                }
            }
        }
        return handled;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "Page Started: " + url);
        super.onPageStarted(view, url, favicon);
        // The shared dialog is set up again on every load; cancelling it stops the WebView's
        // current load.
        onLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        onLoading.setTitle(view.getContext().getString(R.string.page_loading));
        onLoading.setCancelable(true);
        onLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                view.stopLoading();
            }
        });
        onLoading.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (onLoading != null) {
            onLoading.dismiss();
        }
    }

    protected void downApp(final WebView view, final String url) {
        Context context = view.getContext();

        // The group takes the path after "down.do/" up to the first '?': ".../down.do/xyz?v=2"
        // gives "xyz", which is saved as "xyz.apk".
        Pattern patten1 = Pattern.compile("^.*/down.do/([^?]*)?.*$");
        Matcher m = patten1.matcher(url);
        if (m.matches()) {
            String desFile = m.group(1) + ".apk";

            String desDir = context.getString(R.string.config_des_dir);
            // the public folder that the request below saves into
            File dir = Environment.getExternalStoragePublicDirectory(desDir);
            Log.v(TAG, "directory: " + desDir + " -> file: " + desFile);

            // When the folder is missing and cannot be created, a toast reports it and the check
            // below skips the download.
            if (!dir.exists() && !dir.mkdirs()) {
                String msg = context.getString(R.string.make_directory_error);
                Log.e(TAG, msg);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            if (dir.exists()) {
                File file = new File(dir, desFile);
                // A file that already has this name counts as downloaded and is installed instead
                // of being fetched again.
                if (!file.exists()) {
                    Toast.makeText(context, R.string.download_start, Toast.LENGTH_SHORT).show();
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    // Sends the app's user agent, allows mobile and Wi-Fi, titles the notification
                    // "<app name>: xyz.apk" and saves into the same public folder checked above,
                    // so a later click finds the file.
                    req.addRequestHeader("User-Agent", getUserAgent(context))
                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setTitle(context.getString(R.string.app_name) + ": " + desFile)
                            .setMimeType("application/vnd.android.package-archive")
                            .setDestinationInExternalPublicDir(desDir, desFile);
                    DownloadManager download = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue returns at once and the system service does the download; nothing
                    // here waits for it to finish.
                    download.enqueue(req);
                } else {
                    Log.v(TAG, "Installing directly: " + desFile);
                    Uri uri = Uri.fromFile(file);
                    Tools.installApp(context, uri);
                }
            }
        }

    }

    public static String getUserAgent(Context context) {
        // Produces "<user_agent>/<version_name>" from two string resources.
        return context.getString(R.string.user_agent) + "/" + context.getString(R.string.version_name);
    }

}
