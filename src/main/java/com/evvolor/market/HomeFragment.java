/*
 * Shows the home page: two grids of games and apps filled from a single home request, plus links
 * that open the full latest lists. The inflated view is cached in rootView together with a refresh
 * deadline. Once the deadline passes, the next onCreateView inflates a new view and requests the
 * data again; before that, the cached view is reused.
 */
package com.evvolor.market;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels.AppInList;
import com.evvolor.market.api.ApiModels.Home;
import com.evvolor.market.databinding.AppItemBinding;
import com.evvolor.market.utils.BaseFragment;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.ToastUtil;

import my.android.util.DateUtils;

public class HomeFragment extends BaseFragment<Home> {

    private final String tag = "AH:HomeFragment";
    private Home homeData;
    private View rootView;
    /**
     * Time in seconds after which the next onCreateView rebuilds; 0 forces a build on first use.
     */
    private long nextRefreshTime = 0;

    public HomeFragment() {}

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.debug(tag, "onCreateView");

        // A missing view or an expired deadline triggers a rebuild, and the old view and its data
        // are discarded.
        if (rootView == null || DateUtils.currentTimeSeconds() > nextRefreshTime) {
            View view = inflater.inflate(R.layout.fragment_home, container, false);
            GridLayout gamesLayout = view.findViewById(R.id.home_games);
            GridLayout appsLayout = view.findViewById(R.id.home_apps);
            final TextView latestGamesMore = view.findViewById(R.id.latest_games_more);
            final TextView latestAppsMore = view.findViewById(R.id.latest_apps_more);

            latestGamesMore.setOnClickListener(v -> {
                // Each link opens the latest list for its kind with a matching title.
                JumpUtil.openLatestAppList(getContext(), getString(R.string.title_latest_games), "game");
            });

            latestAppsMore.setOnClickListener(v -> {
                JumpUtil.openLatestAppList(getContext(), getString(R.string.title_latest_apps), "app");
            });

            // The request is asynchronous, so the grids of the new view are filled when it
            // answers, after this method has already returned the view.
            ApiManager.getHome().subscribe(
                    result -> {
                        homeData = result;
                        // games, only as many as fill whole rows
                        if (gamesLayout == null) {
                            LogUtil.error(tag, "empty gamelayout");
                        } else {
                            // Games that would leave a partly filled row are dropped: 7 games in 3
                            // columns give 7 - 7 % 3 = 6 shown.
                            int gameCount = homeData.getGame().length - homeData.getGame().length % gamesLayout.getColumnCount();
                            int i = 0;
                            for (AppInList app : homeData.getGame()) {
                                if (i < gameCount) {
                                    View appInList = inflater.inflate(R.layout.item_app_in_list, container, false);

                                    AppItemBinding binding = DataBindingUtil.bind(appInList);
                                    if (binding != null) {
                                        binding.setItem(app);
                                        binding.setFragment(this);
                                    }

                                    gamesLayout.addView(appInList);

                                    i++;
                                }
                            }
                        }
                        // apps, only as many as fill whole rows
                        if (appsLayout == null) {
                            LogUtil.error(tag, "empty appLayout");
                        } else {
                            // The same rule applies to apps: 5 apps in 2 columns show 4.
                            int appCount = homeData.getApp().length - homeData.getApp().length % appsLayout.getColumnCount();
                            int i = 0;
                            for (AppInList app : homeData.getApp()) {
                                if (i < appCount) {
                                    View appInList = inflater.inflate(R.layout.item_app_in_list, container, false);

                                    AppItemBinding binding = DataBindingUtil.bind(appInList);
                                    if (binding != null) {
                                        binding.setItem(app);
                                        // Each binding receives the fragment, so the item layout
                                        // can call back into it.
                                        binding.setFragment(this);
                                    }

                                    appsLayout.addView(appInList);

                                    i++;
                                }
                            }
                        }
                    },
                    throwable -> {
                        ToastUtil.showUnknownErrorToast(getContext());
                        // On failure the grids stay empty until the deadline passes and a later
                        // onCreateView rebuilds.
                        throwable.printStackTrace();
                    });

            // rebuild the view at most every 15 minutes
            nextRefreshTime = DateUtils.currentTimeSeconds() + 900L;
            // The deadline above is set when the request starts, not when it succeeds, so a failed
            // load is also kept for the full interval.
            rootView = view;
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        // The cached view is detached from an earlier parent so it can be attached again.
        if (parent != null) parent.removeView(rootView);

        return rootView;
    }
}
