/*
 * Builds the settings screen on each onCreateView call. The screen has a link to the downloads
 * screen and, when App.isLatestVersion() is false, an upgrade notice plus a download button for
 * the app's own package. The notice and the button both use the version stored under
 * "latest_version" in App.statePrefs.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolor.market.api.ApiModels;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.BaseFragment;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.views.DownloadButton;

public class SettingsFragment extends BaseFragment<ApiModels.Category> {
    private final String logTag = "AH:SettingsFragment";

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtil.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.debug(logTag, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final TextView upgradeDisplay = v.findViewById(R.id.upgrade);
        final DownloadButton upgradeDown = v.findViewById(R.id.upgrade_down);
        final ApkInstaller installer = new ApkInstaller();
        v.findViewById(R.id.downloads).setOnClickListener(view -> JumpUtil.openDownloading(getContext()));
        if (!App.isLatestVersion()) {
            // When no latest_version is stored, the default supplies both the notice text and the
            // version the button downloads.
            final String latestVersion = App.statePrefs.getString("latest_version", "");
            String notice = getString(R.string.notice_new_version);
            notice = String.format(notice, latestVersion);
            upgradeDisplay.setText(notice);
            upgradeDown.setVisibility(View.VISIBLE);
            try {
                // If this chain throws MissingInfoException, the remaining calls are skipped, the
                // button stays visible and the view is still returned. A new installer is created
                // for each view.
                upgradeDown.bind(getString(R.string.app_name), "com.evvolor.market", latestVersion)
                        .setInstaller(installer).setup();
            } catch (DownloadButton.MissingInfoException ignored) {
            }
        }
        return v;
    }
}
