/*
 * Checks write-external-storage permission and, when it is missing, shows a dialog asking the user
 * to grant it. Cancel only shows a long toast saying downloads lack permission; the go button
 * starts the runtime permission request with request code 3003, whose result the platform delivers
 * to the activity's onRequestPermissionsResult.
 */
package com.evvolor.market.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evvolor.market.App;
import com.evvolor.market.R;

public class PermissionUtil {
    public static void checkStoragePermission(Activity activity) {
        // The check uses the application context, while the dialog and the request need the passed
        // activity.
        int permission = ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            showPermissionDialog(activity);
        }
    }

    /**
     * Title, message and button labels come from string resources; the dialog closes after either
     * button.
     */
    public static void showPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_permission_required)
                .setMessage(R.string.notice_should_grant_storage_write)
                .setNegativeButton(R.string.action_cancel,
                        (dialog, which) -> {
                            // No, your app cannot write into sdcard? ok, pass!
                            ToastUtil.showToast(
                                    App.getAppContext(), R.string.notice_download_no_permission
                            );
                        }
                )
                .setPositiveButton(R.string.action_go,
                        (dialog, which) -> {
                            // 3003 is the code that tells this request apart when the activity
                            // receives the permission result.
                            ActivityCompat.requestPermissions(
                                activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3003
                            );
                        }
                )
                .show();
    }
}
