/*
 * Stand-in for Google Mobile Ads, which is not served here. An ad service is not rebuilt: this
 * plain stand-in only lets App.onCreate run, and it shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
