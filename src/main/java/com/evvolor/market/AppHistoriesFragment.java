/*
 * Lists an app's older revisions. The AppDetail passed through the newInstance arguments is read
 * in onCreate. onCreateView inflates one data-bound item per revision into a grid, and every item
 * shares a single ApkInstaller as its download state. The view is built once and cached in
 * rootView.
 */
package com.evvolor.market;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.evvolor.market.api.ApiModels.AppDetail;
import com.evvolor.market.api.ApiModels.Revision;
import com.evvolor.market.databinding.AppDetailBinding;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.BaseFragment;
import com.evvolor.market.utils.LogUtil;

public class AppHistoriesFragment extends BaseFragment<Revision[]> {
    private final String tag = "AH:AppHistoriesFragment";
    private AppDetail app;
    private ApkInstaller installer;
    private View rootView;

    public AppHistoriesFragment() {}

    public static AppHistoriesFragment newInstance(AppDetail app) {
        AppHistoriesFragment fragment = new AppHistoriesFragment();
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

        if (rootView == null) {
            View view = inflater.inflate(R.layout.fragment_app_histories, container, false);

            GridLayout listLayout = view.findViewById(R.id.app_histories_list);
            if (listLayout == null) {
                LogUtil.error(tag, "empty list");
            } else {
                installer = new ApkInstaller();
                // The row count is set to the full revision count, even though the first revision
                // and any past index 30 are not added.
                listLayout.setRowCount(app.getRevisions().length);
                int i = 0;
                // the first revision is skipped, at most 30 older ones are shown
                for (Revision rev : app.getRevisions()) {
                    if (i == 0) {
                        i++;
                        continue;
                    }
                    // i counts positions including the skipped first one, so only indices 1 to 30
                    // are shown: with 40 revisions, 30 items are added and the last 9 are dropped.
                    if (i > 30) break;

                    View revisionView = inflater.inflate(R.layout.item_revision, container, false);
                    AppDetailBinding binding = DataBindingUtil.bind(revisionView);
                    if (binding != null) {
                        binding.setApp(app);
                        binding.setDetail(rev);
                        // Every item is bound to the same installer created above.
                        binding.setDownloadState(installer);
                        binding.setFragment(this);
                    }

                    listLayout.addView(revisionView);

                    i++;
                }
            }

            rootView = view;
        }

        // The cached view is detached from any previous parent so it can be returned and attached
        // again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) parent.removeView(rootView);

        return rootView;
    }
}
