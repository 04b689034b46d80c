package my.android.views;

import android.content.Context;
import android.content.Intent;

import com.evvolor.market.WebActivity;

public class WebViewLauncher {
    /**
     * Shows the url in WebActivity, with the extras that MyWebViewClient gives it.
     */
    public static void open(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("usingTitle", false);
        context.startActivity(intent);
    }
}
