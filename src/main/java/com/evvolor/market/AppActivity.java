/*
 * Builds the page of one app from its intent extras. The "name" extra is shown as a first title.
 * The app's detail is then fetched by the "code" extra, and all later work runs in the result
 * callback: the title is replaced, the icon is loaded, the download button is wired, and the three
 * tabs are built. A failed fetch leaves the page with only the first title and shows the
 * unknown-error toast.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels.AppInList;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.OnFragmentInteractionListener;
import com.evvolor.market.utils.ToastUtil;
import com.evvolor.market.utils.ViewPagerAdapter;
import com.evvolor.market.views.DownloadButton;

/**
 * An app's page, for the "code" extra: a header with its icon and download button, and tabs with
 * its details, its older revisions and its comments.
 */
public class AppActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar, so the action bar shows it until the detail
        // replaces it.
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);

        AppCompatImageView icon = findViewById(R.id.icon);
        DownloadButton downloadButton = findViewById(R.id.down_download);
        ViewPager pager = findViewById(R.id.pager);
        TabLayout tabs = findViewById(R.id.tabs);

        // ApiManager delivers on the main thread, so the callbacks may touch views. A response
        // whose code is not 0 reaches the error callback.
        ApiManager.getAppDetail(getIntent().getStringExtra("code")).subscribe(app -> {
            toolbar.setTitle(app.getName());
            AppInList.loadIcon(icon, app.getIcon());
            // If setup throws MissingInfoException, the button is left as it is, and the tabs
            // below are still built.
            try {
                downloadButton.setAppInfo(app.toAppInList()).setInstaller(new ApkInstaller()).setup();
            } catch (DownloadButton.MissingInfoException ignored) {
            }

            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(AppDetailFragment.newInstance(app), getString(R.string.title_detail));
            adapter.addFragment(AppHistoriesFragment.newInstance(app), getString(R.string.title_histories));
            // The comments tab gets only the apk code as its "code" argument, while the other two
            // tabs get the whole detail.
            CommentFragment comments = new CommentFragment();
            Bundle arguments = new Bundle();
            arguments.putString("code", app.getApkcode());
            comments.setArguments(arguments);
            adapter.addFragment(comments, getString(R.string.title_comments));
            pager.setAdapter(adapter);
            // setupWithViewPager reads the pager's adapter, so it has to follow setAdapter.
            tabs.setupWithViewPager(pager);
        }, e -> {
            ToastUtil.showUnknownErrorToast(this);
            e.printStackTrace();
        });
    }
}
