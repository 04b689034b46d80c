/*
 * Builds the start screen without any network work. One pager adapter gets the four fragments in
 * tab order, the adapter goes on the pager, and then the TabLayout is linked to the pager.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evvolor.market.utils.OnFragmentInteractionListener;
import com.evvolor.market.utils.ViewPagerAdapter;

/**
 * The start: tabs Home, Hot, Category and Settings over a pager.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The order of addFragment calls fixes both the pager positions and the tab order, 0 to 3.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(HomeFragment.newInstance(), getString(R.string.title_home));
        adapter.addFragment(HotFragment.newInstance(), getString(R.string.title_hot));
        adapter.addFragment(CategoryFragment.newInstance(), getString(R.string.title_category));
        adapter.addFragment(SettingsFragment.newInstance(), getString(R.string.title_settings));

        // The adapter is filled before it is set on the pager.
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        // This must come after setAdapter, because TabLayout builds its tabs from the pager's
        // current adapter.
        tabs.setupWithViewPager(pager);
    }
}
