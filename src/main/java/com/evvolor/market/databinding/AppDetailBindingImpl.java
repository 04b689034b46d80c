/*
 * Binds a revision row. Each setter stores its variable, and setApp, setDetail and
 * setDownloadState also mark the binding dirty and ask for a rebind. executeBindings then writes
 * the version and size, and wires the download click from the current values.
 */
package com.evvolor.market.databinding;

import android.databinding.DataBindingComponent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvolor.market.api.ApiModels.AppDetail;
import com.evvolor.market.api.ApiModels.Revision;
import com.evvolor.market.utils.ApkInstaller;

public class AppDetailBindingImpl extends AppDetailBinding {
    public AppDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public void setApp(AppDetail app) {
        this.mApp = app;
        invalidateAll();
    }

    @Override
    public void setDetail(Revision detail) {
        this.mDetail = detail;
        invalidateAll();
    }

    @Override
    public void setDownloadState(ApkInstaller downloadState) {
        this.mDownloadState = downloadState;
        invalidateAll();
    }

    @Override
    public void setFragment(Fragment fragment) {
        // No rebind is requested, because executeBindings does not read the fragment.
        this.mFragment = fragment;
    }

    @Override
    protected void executeBindings() {
        AppDetail app = this.mApp;
        Revision detail = this.mDetail;
        // Cleared first, so hasPendingBindings reports false once this pass has run.
        dirty = false;
        // Without a revision nothing is written, and the views keep whatever they showed before.
        if (detail != null) {
            Revision.fullVersion(version, detail.getVersion());
            Revision.installSize(size, detail.getFileSize());
            // The click is wired only when both the app and the revision are set. The download
            // state is passed even if it is still null.
            if (app != null) {
                Revision.downloadClick(download, app, detail, mDownloadState);
            }
        }
    }
}
