/*
 * Drives AppListActivity and SearchableActivity through Robolectric and checks how their
 * RecyclerView fills one page at a time. Each test builds the activity from an intent. list() then
 * holds until the adapter reaches an expected count. scrollToEnd() plays the user reaching the
 * bottom, which asks for the next page, and shownNames() reads the titles of the rows that are
 * laid out. The tests also cover the refresh gesture, a scroll made before the first page arrives,
 * and a page that failed while offline().
 */
package com.evvolor.market;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evvolor.market.utils.OnScrollListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The paged app list and the search results. */
public class AppListTest extends MarketTestCase {

    /**
     * The condition given to waitFor is equality, not "at least". A list that goes past the
     * expected count therefore never satisfies it, so each test also checks that a page added no
     * extra rows.
     */
    private static RecyclerView list(android.app.Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** Scrolls to the end of the list as the user does, which asks for the next page. */
    private static void scrollToEnd(RecyclerView list) {
        // The listener comes from RecyclerView's private mScrollListener field, so the test calls
        // it directly rather than relying on real touch scrolling.
        OnScrollListener listener = ReflectionHelpers.getField(list, "mScrollListener");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The fixed 480 by 4000 measure and layout makes child views exist for the scrolled-to
        // position before the listener hears of the scroll.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // A downward dy of 1 followed by the idle state is the same order in which a real scroll
        // reports its end.
        listener.onScrolled(list, 0, 1);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Reads only attached children, so the list must be laid out first. Rows beyond the laid-out
     * height are not included.
     */
    private static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * The title extra is always "List". With an empty type, as two tests use, games and apps are
     * listed together.
     */
    private static Intent appList(String type, String order, int category) {
        return new Intent(Intent.ACTION_VIEW).putExtra("name", "List").putExtra("type", type)
                .putExtra("order", order).putExtra("category", category);
    }

    @Test
    public void appListPagesOnScrollAndOpensAnApp() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class,
                appList("game", "latest", 0)).setup().get();
        // The first page has 5 games, and one scroll takes the list to 7, so the second page adds
        // only 2.
        RecyclerView list = list(activity, 5);
        scrollToEnd(list);
        list(activity, 7);

        list.getChildAt(0).performClick();
        Intent page = nextStarted();
        assertEquals(AppActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("com.evvolor.turbokart", page.getStringExtra("code"));
    }

    @Test
    public void refreshAddsNothingTwiceAndKeepsThePage() {
        // With an empty type, pages are full: 5 after the first load and 10 after one scroll.
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, appList("", "latest", 0)).setup().get();
        RecyclerView list = list(activity, 5);
        scrollToEnd(list);
        list(activity, 10);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // Calls the pull-to-refresh listener directly, taken from SwipeRefreshLayout's private
        // mListener field.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // The refreshed first page adds no duplicates, so the count stays at 10 rather than
        // growing to 15.
        assertEquals(10, list.getAdapter().getItemCount());
        // the refresh asked for page 1 again, so the next scroll asks for page 3
        scrollToEnd(list);
        // The scroll adds 4 rows, taking the count from 10 to 14.
        list(activity, 14);
    }

    @Test
    public void categoryListHoldsOnlyThatCategory() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, appList("", "hot", 2)).setup().get();
        RecyclerView list = list(activity, 3);
        // shownNames reads attached children only, so a layout is needed first.
        list.layout(0, 0, 480, 4000);
        assertEquals(Arrays.asList("Sudoku Pro", "Block Drop", "Word Maze"), shownNames(list));
    }

    private static SearchableActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
    }

    @Test
    public void searchListsTheAppsWhoseNameHoldsTheQuery() {
        // The surrounding spaces are trimmed for the title. Each match has "ar" inside its name:
        // Kart, Market, Star.
        SearchableActivity activity = search(" ar ");
        RecyclerView list = list(activity, 3);
        list.layout(0, 0, 480, 4000);
        assertEquals(Arrays.asList("Turbo Kart", "EvvoLor Market", "Star Blaster"), shownNames(list));
        assertEquals("Search ar", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchPagesOnScrollAndSendsOneRequestAtATime() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "o");
        // create() alone runs onCreate but not start or resume, so the scroll below comes while
        // the first request is still pending.
        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class, intent).create();
        SearchableActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list);
        // the first page has not arrived on the main thread yet
        scrollToEnd(list);
        // The toast shows that a scroll made during a pending request is answered with a notice
        // instead of a second request.
        assertEquals("Loading, please wait", ShadowToast.getTextOfLatestToast());
        controller.start().resume().visible();
        list(activity, 5);
        scrollToEnd(list);
        // The second page adds 4, taking the list from 5 to 9.
        list(activity, 9);
    }

    @Test
    public void aFailedSearchPageLetsTheNextScrollAskAgain() {
        offline();
        SearchableActivity activity = search("o");
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        online();
        // One scroll after going back online brings the list to 4 rows, so the failed page did not
        // block later requests.
        scrollToEnd(activity.findViewById(R.id.list));
        list(activity, 4);
    }
}
