/*
 * Shows one download task as a list row and connects it to the app page and the download button.
 * The constructor finds the row's views once, and bind fills them from a
 * TaskDbController.TaskModel each time the row is reused. The installer given to the constructor
 * is passed to the button on every bind.
 */
package com.evvolor.market.holders;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolor.market.R;
import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.ViewHolder;
import com.evvolor.market.views.DownloadButton;

public class AppInDownloadHolder extends ViewHolder {

    private final String tag = "AppInDownloadHolder";

    private Context context;
    private ApkInstaller installer;

    private TextView nameView;
    private TextView versionView;
    private DownloadButton downloadButton;
    private LinearLayout layout;

    public AppInDownloadHolder(Context context, View itemView, ApkInstaller installer) {
        super(itemView);
        this.context = context;
        this.installer = installer;

        layout = itemView.findViewById(R.id.down_layout);
        nameView = itemView.findViewById(R.id.down_app_name);
        versionView = itemView.findViewById(R.id.down_app_version);
        downloadButton = itemView.findViewById(R.id.down_download);
    }

    @Override
    public void bind(Object object) {
        // The list must hold TaskModel objects here, or the cast throws ClassCastException.
        TaskDbController.TaskModel task = (TaskDbController.TaskModel) object;

        nameView.setText(task.getName());
        versionView.setText("Version: " + task.getVersion());

        // The lambda captures this bind's task, so a reused row opens the page for the task it
        // shows now. An empty string is passed as the icon because the task row stores no icon.
        layout.setOnClickListener(view -> JumpUtil.openAppPage(context, task.getApkCode(), task.getName(),""));

        try {
            // The button is keyed by name, apk code and version, the same pair that identifies the
            // task row, and is given the installer before setup runs.
            downloadButton.bind(task.getName(), task.getApkCode(), task.getVersion()).setInstaller(installer).setup();
        } catch (DownloadButton.MissingInfoException e) {
        }
    }
}
