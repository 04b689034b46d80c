/*
 * Exposes the running device's Android release string as a constant.
 */
package my.android.util;

import android.os.Build;

/**
 * @see android.os.Build
 */
public class BuildInfo {
    public static final String RELEASE = Build.VERSION.RELEASE;
}
