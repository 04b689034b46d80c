/*
 * Splits a URL into protocol, host, path and query, and tests the host against a suffix regex
 * supplied through the constructor; a malformed URL gives null.
 */
package my.android.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

public abstract class UrlParser {
    private String suffix;

    public UrlParser(String suffix) {
        this.suffix = suffix;
    }

    public ParsedUrl parse(String url) {
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            Pattern p = Pattern.compile("(.*)" + suffix);
            Matcher m = p.matcher(host);
            boolean matched = false;
            String sld = "";//part of the host up to and including the suffix
            if (m.find())
            {
                sld = m.group(0);
                matched = true;
            }
            String query = urlObj.getQuery() == null ? "" : urlObj.getQuery();
            return new ParsedUrl(urlObj.getProtocol(), urlObj.getHost(), urlObj.getPath(), query, sld, matched);
        } catch (MalformedURLException e) {
            return null;
        }

    }


    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class ParsedUrl {
        private String protocol;
        private String host;
        @Getter
        private String path;
        @Getter
        private String query;
        /**
         * Receives sld; like protocol and host, it has no getter here.
         */
        private String domain;

        @Getter
        private boolean matched;//host matches the suffix
    }

}
