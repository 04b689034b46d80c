package com.evvolor.market.databinding;

import android.databinding.DataBindingComponent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvolor.market.api.ApiModels.AppDetail;
import com.evvolor.market.api.ApiModels.Revision;
import com.evvolor.market.utils.ApkInstaller;

public class AppDetailBindingImpl extends AppDetailBinding {
    private boolean dirty;

    public AppDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
        invalidateAll();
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
        this.mFragment = fragment;
    }

    @Override
    protected void executeBindings() {
        AppDetail app = this.mApp;
        Revision detail = this.mDetail;
        dirty = false;
        if (detail != null) {
            Revision.fullVersion(version, detail.getVersion());
            Revision.installSize(size, detail.getFileSize());
            if (app != null) {
                Revision.downloadClick(download, app, detail, mDownloadState);
            }
        }
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
