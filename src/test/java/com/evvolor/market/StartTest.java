package com.evvolor.market;

import android.support.design.widget.TabLayout;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class StartTest extends MarketTestCase {

    @Test
    public void appStartStoresTheServersConfig() {
        waitFor(() -> App.statePrefs.contains("domain"));
        assertEquals("http://localhost:8090/", App.statePrefs.getString("domain", ""));
        assertEquals("1.1.0", App.statePrefs.getString("latest_version", ""));
        assertFalse(App.isLatestVersion());
        assertEquals("1.0.0", App.appVersion);
        assertNotNull(FileDownloadHelper.getAppContext());
    }

    @Test
    public void configIsAskedAgainOnlyWhenStale() {
        waitFor(() -> App.statePrefs.contains("domain"));
        App.statePrefs.edit().putString("domain", "http://elsewhere/").commit();
        App.refreshDomainIfStale();
        waitFor(() -> true);
        assertEquals("http://elsewhere/", App.statePrefs.getString("domain", ""));

        App.statePrefs.edit().putLong("next_checked", 0).commit();
        App.refreshDomainIfStale();
        waitFor(() -> App.statePrefs.getString("domain", "").equals("http://localhost:8090/"));
    }

    @Test
    public void mainScreenHasItsFourTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Home", "Hot", "Category", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
    }
}
