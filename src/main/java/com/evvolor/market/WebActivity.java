/*
 * Logs a debug line when created and otherwise leaves all behaviour to MyWebActivity.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.util.Log;

import com.evvolor.market.views.MyWebActivity;

public class WebActivity extends MyWebActivity {
    private static final String TAG = "AHD.WebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Working");
        super.onCreate(savedInstanceState);
    }
}
