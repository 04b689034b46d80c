/*
 * Shows the hot games and hot apps as two grids of item cards, filled from one asynchronous
 * ApiManager.getHot() request. onCreateView inflates the layout, sets the grid titles and the
 * "more" links that open the full hot lists, and shows the loading bar. It then subscribes to the
 * request and caches the view in rootView. The success callback adds one bound card per item to
 * each grid, and the error callback clears rootView. Later onCreateView calls detach the cached
 * view from its old parent and return it.
 */
package com.evvolor.market;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels;
import com.evvolor.market.databinding.AppItemBinding;
import com.evvolor.market.utils.BaseFragment;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.ToastUtil;

/**
 * Keeps its root view across onCreateView calls, so the hot grids are built and the request is
 * sent only once per fragment instance, unless the request fails.
 */
public class HotFragment extends BaseFragment<ApiModels.Home> {
    private final String logTag = "AH:HotFragment";

    public static HotFragment newInstance() {
        return new HotFragment();
    }

    private View rootView;
    private ProgressBar loadingBar;
    private GridLayout gameGrid;
    private GridLayout appGrid;
    /**
     * Holds the last successful response and is set only by the success callback.
     */
    private ApiModels.Home homeData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtil.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.debug(logTag, "onCreateView");
        // Inflation, grid setup and the network request run on the first call and after a failed
        // request; later calls reuse the cached view as it is.
        if (this.rootView == null) {
            View view = inflater.inflate(R.layout.fragment_home, container, false);

            gameGrid = view.findViewById(R.id.home_games);
            appGrid = view.findViewById(R.id.home_apps);

            TextView title = view.findViewById(R.id.grid_title_games);
            title.setText(R.string.title_hot_games);

            title = view.findViewById(R.id.grid_title_apps);
            title.setText(R.string.title_hot_apps);

            TextView more = view.findViewById(R.id.latest_games_more);
            // getContext() and getString() run at click time, not when the listener is created.
            more.setOnClickListener(v -> {
                JumpUtil.openAppListByOrder(getContext(), getString(R.string.title_hot_games), "game", "hot");
            });
            more = view.findViewById(R.id.latest_apps_more);
            more.setOnClickListener(v -> {
                JumpUtil.openAppListByOrder(getContext(), getString(R.string.title_hot_apps), "app", "hot");
            });

            loadingBar = view.findViewById(R.id.hot_loading);
            loadingBar.setVisibility(View.VISIBLE);
            ApiManager.getHot().subscribe(home -> {
                homeData = home;
                if (gameGrid == null) {
                    LogUtil.error(logTag, "empty game layout");
                } else {
                    // only fill complete rows of the grid
                    int gameSize = homeData.getGame().length - homeData.getGame().length % gameGrid.getColumnCount();
                    int index = 0;
                    for (ApiModels.AppInList appInList : homeData.getGame()) {
                        if (index >= gameSize) {
                            break;
                        }
                        // The inflater and container are captured from the first onCreateView call
                        // and reused in the callback. attachToRoot is false because the card is
                        // added to the grid explicitly below.
                        View v = inflater.inflate(R.layout.item_app_in_list, container, false);
                        AppItemBinding binder = DataBindingUtil.bind(v);
                        // If binding yields null, the card is still added, only without an item or
                        // fragment set.
                        if (binder != null) {
                            binder.setItem(appInList);
                            binder.setFragment(this);
                        }
                        gameGrid.addView(v);
                        index++;
                    }
                }
                if (appGrid == null) {
                    LogUtil.error(logTag, "empty app layout");
                } else {
                    // only fill complete rows of the grid
                    int appSize = homeData.getApp().length - homeData.getApp().length % appGrid.getColumnCount();
                    int index = 0;
                    for (ApiModels.AppInList appInList : homeData.getApp()) {
                        if (index >= appSize) {
                            break;
                        }
                        View v = inflater.inflate(R.layout.item_app_in_list, container, false);
                        AppItemBinding binder = DataBindingUtil.bind(v);
                        if (binder != null) {
                            binder.setItem(appInList);
                            binder.setFragment(this);
                        }
                        appGrid.addView(v);
                        index++;
                    }
                }
                // The bar is hidden only after both grids are handled, including when either grid
                // view is missing.
                loadingBar.setVisibility(View.GONE);
            }, e -> {
                ToastUtil.showUnknownErrorToast(getContext());
                e.printStackTrace();
                // Without the hot list the view is not kept, so the next view asks again.
                loadingBar.setVisibility(View.GONE);
                this.rootView = null;
            });

            this.rootView = view;
        }
        // A cached view may still belong to the container of an earlier view. Android throws
        // IllegalStateException when a view that has a parent is added again, so it is detached
        // first.
        ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }
        return this.rootView;
    }
}
