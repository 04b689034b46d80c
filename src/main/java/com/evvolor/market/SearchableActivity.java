/*
 * Shows search results as a paged list. onCreate reads the query from an ACTION_SEARCH intent and
 * sets up the toolbar, a RecyclerView with a ViewAdapter of AppInListHolder rows, and a scroll
 * listener. It then requests the first page. loadSearchPage serves both the initial load and the
 * scroll listener; the loading flag keeps at most one request in flight, and the page field tracks
 * which page to ask for next.
 */
package com.evvolor.market;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels;
import com.evvolor.market.holders.AppInListHolder;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.OnScrollListener;
import com.evvolor.market.utils.ToastUtil;
import com.evvolor.market.utils.ViewAdapter;

import java.util.Arrays;

public class SearchableActivity extends AppCompatActivity {
    private final String logTag = "AH:SearchableActivity";
    /**
     * The next page to request. It starts at 1, and loadSearchPage advances it whenever a request
     * is sent.
     */
    private int page = 1;
    private boolean loading = false;
    private ViewAdapter<ApiModels.AppInList, AppInListHolder> adapter;
    private RecyclerView resultList;

    private void loadSearchPage(String query, int page) {
        if (loading) {
            ToastUtil.showToast(this, R.string.notice_requesting);
            return;
        }
        loading = true;
        // the given page is requested; the stored page advances for the next request
        if (page != 0) {
            this.page += 1;
        } else {
            page = 1;
        }
        int finalPage = page;
        ApiManager.search(query, page).subscribe(searchData -> {
            // Results are appended, except for page 1, where true is passed as addData's second
            // argument.
            adapter.addData(Arrays.asList(searchData), 1 == finalPage);
            loading = false;
        }, e -> {
            ToastUtil.showUnknownErrorToast(this);
            e.printStackTrace();
            loading = false;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String query = "";
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Without an ACTION_SEARCH intent the query stays empty. An error toast is shown, but
            // the screen still loads and searches with that query.
            query = intent.getStringExtra(SearchManager.QUERY).trim();
        } else {
            ToastUtil.showUnknownErrorToast(this);
        }
        setContentView(R.layout.activity_searchable);
        Toolbar toolbar = findViewById(R.id.list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.action_search) + " " + query);
        }

        this.resultList = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.resultList.setLayoutManager(layoutManager);
        this.resultList.setAdapter(ViewAdapter.create(this, (context, inflater, parent) -> {
            View v = inflater.inflate(R.layout.item_app_in_list_real, parent, false);
            return new AppInListHolder(context, v);
        }));
        String finalQuery = query;
        this.resultList.setOnScrollListener(new OnScrollListener(layoutManager, () -> {
            loadSearchPage(finalQuery, this.page);
        }));
        // The adapter is read back from the RecyclerView so the callback in loadSearchPage can add
        // rows. It must be assigned before the first loadSearchPage call below.
        adapter = (ViewAdapter<ApiModels.AppInList, AppInListHolder>) this.resultList.getAdapter();
        loadSearchPage(query, page);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.debug(logTag, Integer.toString(item.getItemId()));
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
