/*
 * Builds a page address from the fragment's "tag" and "val" arguments when its view is created.
 * Once the host activity exists, it sets up the WebView with MyWebViewClient, JavaScript and the
 * shared user agent, then loads that address. The callbacks have to run in that order because the
 * second one reads the url the first one computes.
 */
package com.evvolor.market.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvolor.market.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class extends the Fragment to show a page in a WebView using the MyWebViewClient class.
 */
public class WebFragment extends Fragment {

    private static final String TAG = "AHD.WebFragment";
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        // The arguments must be set and include "tag", since equals is called on it.
        String tag = getArguments().getString("tag");
        String val = getArguments().getString("val");

        // "apps" gives ".../apk" and "games" gives ".../game". "download" and "detail" use val as
        // the whole address. Any other tag keeps this base address.
        url = "http://m.market.example/";
        if (tag.equals("apps")) {
            url += "apk";
        } else if (tag.equals("games")) {
            url += "game";
        } else if (tag.equals("download") || tag.equals("detail")) {
            url = val;
        } else if (tag.equals("search")) {
            try {
                url += "search?q=" + URLEncoder.encode(val, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, url keeps the base address with no search path.
                Log.e(TAG, e.getMessage());
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "open url " + url);

        // Looked up through the activity's views, not through the rootView inflated above.
        WebView web = getActivity().findViewById(R.id.web_view);
        // Each fragment creates its own dialog, attached to the host activity.
        WebViewClient client = new MyWebViewClient(new ProgressDialog(getActivity()), url);
        web.setWebViewClient(client);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(MyWebViewClient.getUserAgent(getActivity()));

        web.loadUrl(url);
    }

}
