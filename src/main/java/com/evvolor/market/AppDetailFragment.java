/*
 * Shows one app's detail page. newInstance packs an AppDetail into the fragment arguments,
 * onCreate reads it back, and onCreateView fills the description, editor comment, category and
 * minimum SDK text from it. The built view is cached in rootView and reused on later onCreateView
 * calls.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolor.market.api.ApiModels.AppDetail;
import com.evvolor.market.utils.BaseFragment;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.TextLinkClickHandler;

import my.android.util.LinkClickMovement;

public class AppDetailFragment extends BaseFragment<AppDetail> {
    private final String tag = "AH:AppDetailFragment";
    private AppDetail app;
    private View rootView;

    public AppDetailFragment() {}

    public static AppDetailFragment newInstance(AppDetail app) {
        AppDetailFragment fragment = new AppDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("app", app);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.app = (AppDetail) getArguments().getSerializable("app");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.debug(tag, "onCreateView");

        // The layout is inflated and filled only once per fragment instance; later calls return
        // the same view with its original content.
        if (rootView == null) {
            View view = inflater.inflate(R.layout.fragment_app_detail, container, false);

            TextView description = view.findViewById(R.id.app_detail_description);
            description.setText(app.getDescription());

            TextView editorComment = view.findViewById(R.id.app_detail_editor_comment);
            editorComment.setText(app.getEditorComment());
            // Taps on links in the editor comment go through a LinkClickMovement that delegates to
            // TextLinkClickHandler instead of the default link handling.
            editorComment.setMovementMethod(
                    new LinkClickMovement(new TextLinkClickHandler(getContext()), getContext()));

            TextView category = view.findViewById(R.id.app_detail_category);
            category.setText(app.getCategoryName());
            LinearLayout categoryLayout = view.findViewById(R.id.app_detail_category_layout);
            // Tapping the category row opens the hot list for this app's category name and id.
            categoryLayout.setOnClickListener(v -> JumpUtil.openHotAppList(view.getContext(), app.getCategoryName(), app.getCategoryId()));

            TextView requirement = view.findViewById(R.id.app_detail_requirement);
            requirement.setText(app.getMinSdkVersion());

            rootView = view;
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        // The cached view may still be attached to the container from an earlier pass. It is
        // detached first because a view that already has a parent cannot be added to another one.
        if (parent != null) parent.removeView(rootView);

        return rootView;
    }
}
