/*
 * Holds a grid cell of one app. The icon, name and size views are found in the root by their ids.
 * The item and fragment variables are set only through the abstract setters.
 */
package com.evvolor.market.databinding;

import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.evvolor.market.api.ApiModels.AppInList;

/**
 * Binding of R.layout.item_app_in_list: an app's icon, name and size in a grid.
 */
public abstract class AppItemBinding extends ItemBinding {
    public final AppCompatImageView icon;
    public final TextView name;
    public final TextView filesize;

    protected AppInList mItem;
    protected Fragment mFragment;

    /**
     * ItemBinding's constructor marks the binding dirty and requests a rebind before these views
     * are assigned.
     */
    protected AppItemBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.icon = root.findViewById(com.evvolor.market.R.id.icon);
        this.name = root.findViewById(com.evvolor.market.R.id.name);
        this.filesize = root.findViewById(com.evvolor.market.R.id.filesize);
    }

    public abstract void setItem(AppInList item);

    /**
     * The fragment is stored by the implementation but is not read when binding.
     */
    public abstract void setFragment(Fragment fragment);
}
