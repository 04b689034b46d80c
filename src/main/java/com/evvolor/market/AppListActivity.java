/*
 * Shows a paged list of apps for a section, category and order taken from the launching intent.
 * loadApps is the single entry point for the first load, for swipe-to-refresh and for scrolling to
 * the end. Its loading flag lets only one request run at a time. Results go into a ViewAdapter,
 * which is replaced when page 1 was requested and appended to otherwise.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels.AppInList;
import com.evvolor.market.holders.AppInListHolder;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.OnScrollListener;
import com.evvolor.market.utils.ToastUtil;
import com.evvolor.market.utils.ViewAdapter;

import java.util.Arrays;

public class AppListActivity extends AppCompatActivity {

    private String tag = "AH:AppListActivity";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ViewAdapter<AppInList, AppInListHolder> listAdapter;
    /**
     * Next page to request on scroll. It starts at 1 and grows by one on each load that is not a
     * refresh.
     */
    private int page = 1;
    /**
     * Set before a request starts and cleared by hideRefreshing on both success and failure.
     */
    private boolean loading = false;

    private void hideRefreshing() {
        loading = false;
        swipeRefresh.setRefreshing(false);
    }

    private void loadApps(String section, int category, String order, int pageNum) {
        // With no section, order or category in the intent, the list falls back to the latest
        // games.
        if (section == null && order == null && category == 0) {
            section = "games";
            order = "latest";
        }

        if (loading) {
            // A second trigger while a request is running only shows a notice; it is not queued.
            Snackbar.make(recyclerView, getString(R.string.notice_requesting), Snackbar.LENGTH_SHORT)
                    .show();
            return;
        }
        loading = true;
        swipeRefresh.setRefreshing(true);

        // page 0 means a refresh from the first page
        if (pageNum == 0) {
            pageNum = 1;
        } else {
            // On a normal load, page is advanced after pageNum was read from it. The first call
            // asks for page 1 and leaves page at 2, and the next scroll asks for 2 and leaves page
            // at 3. A refresh asks for page 1 and leaves page unchanged.
            page++;
        }

        // pageNum is reassigned above, so the lambda needs an effectively final copy. That copy
        // decides whether addData starts over (page 1) or appends.
        int requestPageNum = pageNum;
        ApiManager.getAppList(section, category, order, pageNum).subscribe(
                appList -> {
                    hideRefreshing();
                    listAdapter.addData(Arrays.asList(appList), 1 == requestPageNum);
                },
                throwable -> {
                    ToastUtil.showUnknownErrorToast(this);
                    throwable.printStackTrace();
                    hideRefreshing();
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String section = getIntent().getStringExtra("type");
        String order = getIntent().getStringExtra("order");
        int category = getIntent().getIntExtra("category", 0);
        String title = getIntent().getStringExtra("name");

        setContentView(R.layout.activity_app_list);
        Toolbar toolbar = findViewById(R.id.list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(() -> {
            loadApps(section, category, order, 0);
        });

        recyclerView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(ViewAdapter.create(this, (context, inflater, parent) ->
                new AppInListHolder(context,
                        inflater.inflate(R.layout.item_app_in_list_real, parent, false))
        ));
        recyclerView.setOnScrollListener(new OnScrollListener(layoutManager, () -> {
            loadApps(section, category, order, this.page);
        }));
        // The adapter is read back from the RecyclerView through an unchecked cast so that
        // loadApps can add data to it.
        listAdapter = (ViewAdapter<AppInList, AppInListHolder>) recyclerView.getAdapter();

        loadApps(section, category, order, this.page);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.debug(tag, item.getItemId() + "");
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
