/*
 * Shows game categories and app categories in two grids. On the first onCreateView it shows a
 * progress bar and requests the categories once. When the result arrives, it inflates one
 * data-bound item per category into each grid and hides the progress bar, which is also hidden on
 * failure. The built view is cached in rootView, so later calls neither refetch nor rebuild.
 */
package com.evvolor.market;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ProgressBar;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels.Categories;
import com.evvolor.market.api.ApiModels.Category;
import com.evvolor.market.databinding.CategoryItemBinding;
import com.evvolor.market.utils.BaseFragment;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.ToastUtil;

public class CategoryFragment extends BaseFragment<Category> {
    private final String tag = "AH:CategoryFragment";
    private GridLayout gameLayout, appLayout;
    private ProgressBar loading;
    private View rootView;
    /**
     * Holds the latest result; it is only written here.
     */
    private Categories categories;

    public CategoryFragment() {}

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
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

        if (rootView == null) {
            View view = inflater.inflate(R.layout.fragment_category, container, false);

            gameLayout = view.findViewById(R.id.game_categories);
            appLayout = view.findViewById(R.id.app_categories);
            loading = view.findViewById(R.id.loading);

            loading.setVisibility(View.VISIBLE);
            // The callback runs later and fills the grids of the view cached below, so items
            // arrive even after onCreateView has returned.
            ApiManager.getCategories().subscribe(
                    result -> {
                        categories = result;
                        loading.setVisibility(View.GONE);

                        // game categories, only as many as fill whole rows
                        if (gameLayout == null) {
                            LogUtil.error(tag, "empty game layout");
                        } else {
                            // Trailing categories that would leave a partly filled row are
                            // dropped: with 11 game categories and 4 columns, 11 - 11 % 4 = 8 are
                            // shown and 3 are left out.
                            int gameCateCount = result.getGame().length - result.getGame().length % gameLayout.getColumnCount();
                            int i = 0;
                            for (Category category : result.getGame()) {
                                // Items past the count are skipped, but the loop still walks the
                                // whole array.
                                if (i < gameCateCount) {
                                    View categoryView = inflater.inflate(R.layout.item_category, container, false);

                                    CategoryItemBinding binding = DataBindingUtil.bind(categoryView);
                                    if (binding != null) {
                                        binding.setItem(category);
                                        binding.setFragment(this);
                                    }

                                    gameLayout.addView(categoryView);

                                    i++;
                                }
                            }
                        }
                        // app categories, only as many as fill whole rows
                        if (appLayout == null) {
                            LogUtil.error(tag, "empty app layout");
                        } else {
                            // The same rule applies to app categories: with 9 categories and 3
                            // columns, 9 - 9 % 3 = 9, so all of them fit.
                            int appCateCount = result.getApp().length - result.getApp().length % appLayout.getColumnCount();
                            int i = 0;
                            for (Category category : result.getApp()) {
                                if (i < appCateCount) {
                                    View categoryView = inflater.inflate(R.layout.item_category, container, false);

                                    CategoryItemBinding binding = DataBindingUtil.bind(categoryView);
                                    if (binding != null) {
                                        binding.setItem(category);
                                        // Each item binding receives the fragment, so its layout
                                        // can call back into it.
                                        binding.setFragment(this);
                                    }

                                    appLayout.addView(categoryView);

                                    i++;
                                }
                            }
                        }
                    },
                    throwable -> {
                        ToastUtil.showUnknownErrorToast(getContext());
                        throwable.printStackTrace();
                        // On failure the grids stay empty. Because rootView is cached, no retry
                        // happens until a new fragment instance builds its view.
                        loading.setVisibility(View.GONE);
                    });

            rootView = view;
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        // The cached view is detached from any previous parent so it can be attached again.
        if (parent != null) parent.removeView(rootView);

        return rootView;
    }
}
