/*
 * Maps data-binding layouts to their binding classes for three item layouts: item_revision,
 * item_category and item_app_in_list. getLayoutId turns a view tag of the form "layout/<name>_0"
 * into its layout resource. getDataBinder turns a layout resource into a new binding after
 * checking that the root view carries the matching tag. The layoutIds table links each layout
 * resource to a small internal code that drives that check.
 */
package com.evvolor.market;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.evvolor.market.databinding.AppDetailBindingImpl;
import com.evvolor.market.databinding.AppItemBindingImpl;
import com.evvolor.market.databinding.CategoryItemBindingImpl;

public class LayoutBinderMapper extends DataBinderMapper {
    /**
     * The codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
     * layout is not handled here.
     */
    private static final int LAYOUT_APPDETAIL = 1;
    private static final int LAYOUT_CATEGORYITEM = 2;
    private static final int LAYOUT_APPINLISTITEM = 3;

    private static final SparseIntArray layoutIds;


    static {
        layoutIds = new SparseIntArray(3);
        layoutIds.put(R.layout.item_revision, LAYOUT_APPDETAIL);
        layoutIds.put(R.layout.item_category, LAYOUT_CATEGORYITEM);
        layoutIds.put(R.layout.item_app_in_list, LAYOUT_APPINLISTITEM);
    }

    @Override
    public int getLayoutId(String tag) {
        // A null or unrecognised tag yields 0, which stands for no layout.
        if (tag == null) {
            return 0;
        }
        // look up the tag by its hash, then confirm with equals
        switch (tag.hashCode()) {
            case 505668854:
                if (tag.equals("layout/item_category_0")) {
                    return R.layout.item_category;
                }
                break;
            case 1996659859:
                if (tag.equals("layout/item_revision_0")) {
                    return R.layout.item_revision;
                }
                break;
            case -1170732188:
                if (tag.equals("layout/item_app_in_list_0")) {
                    return R.layout.item_app_in_list;
                }
                break;
        }
        return 0;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A layoutId that is not in the table reads as 0 and falls through to return null.
        int id = layoutIds.get(layoutId);
        if (id > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts only the exact tag for its layout. A view inflated from another
            // layout, or a tag of another type, raises IllegalArgumentException rather than
            // producing a mismatched binding.
            switch (id) {
                case LAYOUT_APPDETAIL: {
                    if ("layout/item_revision_0".equals(tag)) {
                        return new AppDetailBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_revision is invalid. Received: " + tag);
                }
                case LAYOUT_CATEGORYITEM: {
                    if ("layout/item_category_0".equals(tag)) {
                        return new CategoryItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_category is invalid. Received: " + tag);
                }
                case LAYOUT_APPINLISTITEM: {
                    if ("layout/item_app_in_list_0".equals(tag)) {
                        return new AppItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_app_in_list is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first view's tag is checked. This multi-view form never builds a binding and
        // returns null in every case that does not throw.
        if (views == null || views.length == 0) {
            return null;
        }
        int id = layoutIds.get(layoutId);
        if (id > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public String convertBrIdToString(int id) {
        // The bindings are set through their typed setters, so no BR id is known here.
        return null;
    }
}
