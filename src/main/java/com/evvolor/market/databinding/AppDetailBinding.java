/*
 * Holds the row of one app revision. The constructor finds the version text, the size text and the
 * download button in the root by their ids. The four variables are set only through the abstract
 * setters, which the implementation turns into rebinds.
 */
package com.evvolor.market.databinding;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evvolor.market.api.ApiModels.AppDetail;
import com.evvolor.market.api.ApiModels.Revision;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.views.DownloadButton;

/**
 * Binding of R.layout.item_revision: one revision of an app with its version, size and download
 * button.
 */
public abstract class AppDetailBinding extends ItemBinding {
    public final TextView version;
    public final TextView size;
    public final DownloadButton download;

    /**
     * The revision's app, passed on to the click binding together with the revision.
     */
    protected AppDetail mApp;
    protected Revision mDetail;
    /**
     * The installer handed to the download button's click binding. It may be null.
     */
    protected ApkInstaller mDownloadState;
    protected Fragment mFragment;

    protected AppDetailBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        // findViewById returns null if the layout lacks the id, and a null view here fails later,
        // when the bindings run.
        this.version = root.findViewById(com.evvolor.market.R.id.app_version);
        this.size = root.findViewById(com.evvolor.market.R.id.filesize);
        this.download = root.findViewById(com.evvolor.market.R.id.down_download);
    }

    public abstract void setApp(AppDetail app);

    public abstract void setDetail(Revision detail);

    public abstract void setDownloadState(ApkInstaller downloadState);

    public abstract void setFragment(Fragment fragment);
}
