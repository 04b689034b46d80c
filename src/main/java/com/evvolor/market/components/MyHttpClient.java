/*
 * Extends Apache DefaultHttpClient with GET and POST helpers that return the response body as a
 * String. They return the "error" marker instead when the status isn't 200 or an I/O step fails.
 * GET puts params into the query string and POST sends them as a url-encoded form, both in the
 * encoding field's charset. processResp checks the status and reads the body through
 * inStream2String.
 */
package com.evvolor.market.components;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyHttpClient extends DefaultHttpClient {
    /**
     * Returned in place of a body on any failure, so callers test for this string.
     */
    protected static final String RESP_ERROR = "error";
    protected static final String TAG = "MyHttpClient";

    private String encoding = "utf-8";

    private String processResp(HttpResponse resp) {
        String result = RESP_ERROR;
        try {
            int respCode = resp.getStatusLine().getStatusCode();
            // Only 200 counts as success; a 204 or 201, for example, logs an error and returns the
            // marker.
            if (respCode == 200) {
                InputStream is = resp.getEntity().getContent();
                result = inStream2String(is);
            } else {
                Log.e(TAG, "Http Error: " + respCode);
            }
        } catch (IOException e) {
            Log.e(TAG, "Read http data error.");
        }

        return result;
    }

    public String get(String url, Map<String, String> params) {
        String result = RESP_ERROR;
        List<String> urlParams = new ArrayList<String>();
        try {
            // For {q: "a b"} in utf-8 this builds url?q=a+b; keys are not encoded, and an empty
            // map leaves a bare trailing "?".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey().toString();
                // A null value throws NullPointerException here, which the catch below does not
                // handle.
                String val = entry.getValue().toString();
                Log.v(TAG, "Params `" + key + "`: " + val);
                urlParams.add(key + "=" + URLEncoder.encode(val, this.encoding));
            }
            result = get(url + "?" + TextUtils.join("&", urlParams));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    public String get(String url) {
        Log.v(TAG, "Requesting " + url);

        String result = RESP_ERROR;
        try {
            HttpGet req = new HttpGet(url);
            HttpResponse resp = this.execute(req);
            result = processResp(resp);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    public String post(String url, Map<String, String> params) {
        Log.v(TAG, "Requesting url " + url);
        String result = RESP_ERROR;
        HttpPost post = new HttpPost(url);

        List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey().toString();
            String val = entry.getValue().toString();
            // Values may hold passwords, so only the key is logged
            Log.v(TAG, "Params `" + key + "`");
            nvPairs.add(new BasicNameValuePair(key, val));
        }

        try {
            // An unknown encoding makes this constructor throw, which the broad catch below turns
            // into the error marker.
            HttpEntity formEntity = new UrlEncodedFormEntity(nvPairs, this.encoding);
            post.setEntity(formEntity);
            HttpResponse resp = this.execute(post);
            result = processResp(resp);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
        return result;
    }

    private String inStream2String(InputStream is) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            // On a read failure the bytes gathered so far are still returned.
            Log.e(TAG, "Process http stream: " + e.getMessage());
        }
        // Decodes with the platform default charset; the encoding field is not used here.
        return new String(outputStream.toByteArray());
    }

    /**
     * Affects only requests made after this call, for both query and form encoding.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
