/*
 * Stand-in for android.viewbinding.ViewBinding (com.android.databinding:viewbinding, not served),
 * the interface that ViewDataBinding of the data-binding library implements.
 */
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
