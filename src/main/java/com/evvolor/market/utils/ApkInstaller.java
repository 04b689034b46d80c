package com.evvolor.market.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.evvolor.market.App;
import com.evvolor.market.SwitchActivity;

import java.io.File;

public class ApkInstaller {
    private String apkPath;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallOreo() {
        Context context = App.getAppContext();

        LogUtil.debug("AH:InstallUtil", "startInstallO");

        // Without install permission, control goes instead to SwitchActivity with type 3001 and
        // the path as param.
        if (context.getPackageManager().canRequestPackageInstalls()) {
            startInstallWithProvider();
        } else {
            Intent selfIntent = new Intent(context, SwitchActivity.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            selfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            selfIntent.putExtra("type", 3001);
            selfIntent.putExtra("param", this.apkPath);

            context.startActivity(selfIntent);
        }
    }

    private void startInstallLegacy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + this.apkPath),"application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        App.getAppContext().startActivity(intent);
    }

    private void startInstallWithProvider() {
        File file = new File(this.apkPath);
        Uri apkUri = FileProvider.getUriForFile(
                App.getAppContext(), "com.evvolor.market.apkProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri,"application/vnd.android.package-archive");

        App.getAppContext().startActivity(intent);
    }

    public void install(String apkPath) {
        // Null or empty paths return at once and leave apkPath unchanged.
        if (apkPath == null) { return; }
        if (apkPath.equals("")) { return; }
        this.apkPath = apkPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startInstallOreo();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.startInstallWithProvider();
        } else {
            this.startInstallLegacy();
        }
    }
}
