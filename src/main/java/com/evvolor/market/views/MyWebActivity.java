/*
 * Shows one web page in this activity, with the address and a flag for copying the page's title
 * into the activity title taken from intent extras. Link routing, the loading spinner and
 * downloads are handed to MyWebViewClient, and the same user agent is used for page loads as for
 * the downloads that client starts.
 */
package com.evvolor.market.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvolor.market.R;

/**
 * This class extends the SingleActivity to show a page in a WebView using the MyWebViewClient class.
 */
public class MyWebActivity extends SingleActivity {

    private static final String TAG = "AHD.MyWebActivity";
    /**
     * Replaced in onCreate by the "url" extra, which is null when the intent carries none.
     */
    protected String url = "";
    protected Boolean usingTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        // Defaults to false, so the activity title stays as it is unless the caller asks for the
        // page title.
        usingTitle = getIntent().getBooleanExtra("usingTitle", false);

        setContentView(R.layout.fragment_web);

        WebView web = findViewById(R.id.web_view);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The WebView calls this whenever a loaded page reports its title; the flag is
                // read at that moment.
                if (usingTitle) {
                    MyWebActivity.this.setTitle(title);
                }
            }
        });
        // The client owns this dialog and shows it on each page start and dismisses it on finish.
        WebViewClient client = new MyWebViewClient(new ProgressDialog(this), url);
        web.setWebViewClient(client);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // Matches the user agent MyWebViewClient sends with download requests.
        settings.setUserAgentString(MyWebViewClient.getUserAgent(this));

        web.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home closes the activity rather than going back in the page history.
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
