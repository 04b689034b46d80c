/*
 * Binds an app cell. setItem stores the item and asks for a rebind. executeBindings then loads the
 * icon and size through AppInList's helpers, sets the name, and makes the whole cell open the app
 * on click.
 */
package com.evvolor.market.databinding;

import android.databinding.DataBindingComponent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvolor.market.api.ApiModels.AppInList;

public class AppItemBindingImpl extends AppItemBinding {
    public AppItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public void setItem(AppInList item) {
        this.mItem = item;
        invalidateAll();
    }

    @Override
    public void setFragment(Fragment fragment) {
        this.mFragment = fragment;
    }

    @Override
    protected void executeBindings() {
        AppInList item = this.mItem;
        dirty = false;
        // With no item, the views keep their previous values.
        if (item != null) {
            AppInList.loadIcon(icon, item.getIcon());
            name.setText(item.getName());
            AppInList.loadFileSize(filesize, item.getFileSize());
            // The listener goes on the root, so a tap anywhere in the cell counts.
            AppInList.itemClick(getRoot(), item);
        }
    }
}
