/*
 * Opens MainActivity on one pager tab at a time and checks the grids each tab fills and the list
 * intents its links start. openTab() switches the pager without animation. page() fetches a tab's
 * fragment view from the ViewPagerAdapter, and names() reads the name labels from a GridLayout
 * once it holds the expected number of filled cells. The Hot tab is also checked for asking again
 * after a failed load, by moving the pager away and back.
 */
package com.evvolor.market;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.evvolor.market.utils.ViewPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Home, Hot and Category tabs of the main screen. */
public class BrowseTest extends MarketTestCase {

    private MainActivity openTab(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
        return main;
    }

    /**
     * names is static and package-visible, so other tests can read grids the same way.
     */
    static List<String> names(View root, int gridId, int count) {
        GridLayout grid = root.findViewById(gridId);
        // The last cell's name must also be non-empty. A grid whose cells exist but are not yet
        // filled does not pass.
        waitFor(() -> grid.getChildCount() == count
                && ((TextView) grid.getChildAt(count - 1).findViewById(R.id.name)).getText().length() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private View page(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.pager);
        // The index is the pager position: 0 Home, 1 Hot, 2 Category, and 3 the settings page that
        // DownloadTest opens.
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    @Test
    public void homeShowsTheLatestInFullRowsAndLinksToMore() {
        MainActivity main = openTab(0);
        View home = page(main, 0);
        // 7 games and 7 apps in a 4-column grid: one full row each
        assertEquals(Arrays.asList("Turbo Kart", "Star Blaster", "Ninja Run", "Block Drop"),
                names(home, R.id.home_games, 4));
        assertEquals(Arrays.asList("EvvoLor Market", "Chatter", "File Box", "Music Box"),
                names(home, R.id.home_apps, 4));

        home.findViewById(R.id.latest_apps_more).performClick();
        Intent list = nextStarted();
        assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("app", list.getStringExtra("type"));
        assertEquals("latest", list.getStringExtra("order"));
        // The list's title travels in the name extra.
        assertEquals("Latest apps", list.getStringExtra("name"));
    }

    @Test
    public void hotShowsTheMostDownloadedAndLinksToMore() {
        MainActivity main = openTab(1);
        View hot = page(main, 1);
        // Hot reuses the same grid ids as Home, with its own title text.
        assertEquals("Hot games", ((TextView) hot.findViewById(R.id.grid_title_games)).getText().toString());
        assertEquals(Arrays.asList("Turbo Kart", "Ninja Run", "Sudoku Pro", "Star Blaster"),
                names(hot, R.id.home_games, 4));
        assertEquals(Arrays.asList("Torch", "Chatter", "Music Box", "Photo Lab"),
                names(hot, R.id.home_apps, 4));
        // The loading view is hidden once both grids are filled.
        assertEquals(View.GONE, hot.findViewById(R.id.hot_loading).getVisibility());

        hot.findViewById(R.id.latest_games_more).performClick();
        Intent list = nextStarted();
        assertEquals("game", list.getStringExtra("type"));
        assertEquals("hot", list.getStringExtra("order"));
    }

    @Test
    public void hotAsksAgainWhenItsViewComesBackAfterAFailedRequest() {
        offline();
        MainActivity main = openTab(1);
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The failed request also hides the loading view, so the page is not left showing it.
        assertEquals(View.GONE, page(main, 1).findViewById(R.id.hot_loading).getVisibility());

        online();
        ViewPager pager = main.findViewById(R.id.pager);
        // Moving to position 3 and back to 1 brings the Hot view back. page() is then read again,
        // since the view shown afterwards is the one that fills.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(1, false);
        assertEquals(Arrays.asList("Torch", "Chatter", "Music Box", "Photo Lab"), names(page(main, 1), R.id.home_apps, 4));
    }

    @Test
    public void categoryOpensItsAppList() {
        MainActivity main = openTab(2);
        View categories = page(main, 2);
        assertEquals(Arrays.asList("Action", "Puzzle", "Racing"), names(categories, R.id.game_categories, 3));
        assertEquals(Arrays.asList("Tools", "Media", "Social"), names(categories, R.id.app_categories, 3));

        ((GridLayout) categories.findViewById(R.id.game_categories)).getChildAt(1).performClick();
        Intent list = nextStarted();
        assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Puzzle", list.getStringExtra("name"));
        assertEquals(2, list.getIntExtra("category", 0));
        assertEquals("hot", list.getStringExtra("order"));
    }
}
