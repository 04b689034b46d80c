/*
 * Handles taps on links in text. Email, phone, JavaScript and typeless links, and any link type
 * other than LINK, are ignored. Web links that the parser matches to the appsite.example host, and
 * non-web links starting with "/", become routes: app, apk and game paths open in-app screens,
 * other routes become site URLs. Only web links are finally opened in a web view. matches keeps
 * its Matcher in a field so the caller can read capture groups straight after a successful match.
 */
package com.evvolor.market.utils;

import android.content.Context;

import com.evvolor.market.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.android.util.LinkClickMovement.LinkType;
import my.android.util.LinkClickMovement.UrlType;
import my.android.util.UrlParser;
import my.android.views.WebViewLauncher;

public class TextLinkClickHandler implements my.android.util.LinkClickMovement.LinkListener {
    private final String TAG = "AH:OTVCML";
    private Context context;
    /**
     * Replaced by each matches call; its groups are meaningful only after a find that returned
     * true.
     */
    private Matcher matcher;

    public TextLinkClickHandler(Context context) {
        this.context = context;
    }

    private boolean matches(String regex, String input) {
        // Case-insensitive, so /APP/Com.Demo also matches the app-code pattern.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        this.matcher = pattern.matcher(input);

        return matcher.find();
    }

    @Override
    public void onLongPress(String url) {
        LogUtil.debug(this.TAG, url);
    }

    @Override
    public void onLinkClick(String url, UrlType urlType, LinkType linkType) {
        if (url.equals("")) { return; }

        boolean needInternalRoute = false;
        String route = "";
        switch(urlType) {
            case EMAIL_ADDRESS:
            case PHONE:
            case JAVASCRIPT:
            case NONE:
                return;
            case WEB_URL:
            default:
                break;
        }

        if (linkType != LinkType.LINK) { return; }

        if (urlType == UrlType.WEB_URL) {
            // A parser match keeps only path and query as the route; otherwise the whole URL is
            // kept and no internal route is tried.
            UrlParser.ParsedUrl parsedUrl = new UrlParser("appsite.example") {
            }.parse(url);

            if (!parsedUrl.isMatched()) {
                route = url;
            } else {
                // The query is appended with "?" only when non-empty: path /app/com.demo.game with
                // an empty query gives route /app/com.demo.game.
                route = parsedUrl.getPath() + (parsedUrl.getQuery().equals("") ? "" : "?" + parsedUrl.getQuery());
                needInternalRoute = true;
            }
        } else if (url.startsWith("/")) {
            route = url;
            needInternalRoute = true;
        } else {
            route = url;
        }

        if (needInternalRoute) {
            // The $ anchor means the app code must end the route; /app/com.demo.game yields
            // appCode com.demo.game, opened with empty name and icon.
            if (matches("/app/([\\.a-z0-9]+)$", route)) {
                String appCode = matcher.group(1);
                JumpUtil.openAppPage(this.context, appCode,"", "");
                return;
            } else if (matches("^/apk", route)) {
                JumpUtil.openLatestAppList(this.context, this.context.getString(R.string.title_latest_apps), "app");
                return;
            } else if (matches("^/game", route)) {
                JumpUtil.openLatestAppList(this.context, this.context.getString(R.string.title_latest_games), "game");
                return;
            } else {
                // Routes without an in-app screen become absolute site URLs for the web view.
                url = "http://www.appsite.example" + route;
            }
        }

        // Only web URLs reach the web view; other link types stop here.
        if (urlType == UrlType.WEB_URL) {
            WebViewLauncher.open(this.context, url);
        }
    }
}
