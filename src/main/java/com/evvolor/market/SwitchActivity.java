/*
 * A short-lived routing screen driven by the integer "type" extra, with the string "param" extra
 * kept for later. For type 3001 on Android 8.0 or newer, it asks the user to allow installs from
 * unknown sources. After the user returns from that settings screen, onActivityResult installs
 * param through ApkInstaller and closes the activity.
 */
package com.evvolor.market;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;

import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.LogUtil;

public class SwitchActivity extends AppCompatActivity {
    private String param;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showInstallPermissionDialog() {
        // The dialog cannot be cancelled, so the user leaves only through its buttons: cancel
        // finishes the activity, and go opens the system settings.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.title_permission_required)
                .setMessage(R.string.notice_should_grant_install)
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.action_go, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    // This request code matches the check in onActivityResult, which performs the
                    // install.
                    startActivityForResult(intent, 3001);

                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debug("AH:SwitchActivity", "Request " + requestCode + " # Result " + resultCode);
        if (requestCode != 3001) {
            return;
        }
        // The install runs whatever resultCode the settings screen returned, and param is null if
        // the extra was absent.
        ApkInstaller installer = new ApkInstaller();
        installer.install(param);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = this.getIntent().getIntExtra("type", -1);
        this.param = this.getIntent().getStringExtra("param");
        LogUtil.debug("AH:SwitchActivity", "onCreate" + type);
        // A missing type reads as -1 and closes the activity at once. Any other non-negative type,
        // or 3001 below Android 8.0, only shows the layout and leaves the activity open.
        if (type < 0) {
            this.finish();
            return;
        }
        if (type == 3001) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogUtil.debug("AH:SwitchActivity", "Open install");
                showInstallPermissionDialog();
            }
        }
        setContentView(R.layout.activity_switch);
    }
}
