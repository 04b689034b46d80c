/*
 * Opens AppActivity for an app code and checks the header, the Detail and Older versions tabs, and
 * the intents that clicks start. openApp() is also used by DownloadTest. It builds the activity
 * from the code alone, with empty name and icon extras, and holds until the tab bar has tabs.
 * route() passes a URL straight to TextLinkClickHandler and returns the activity it started. This
 * lets each kind of editor-comment link be checked without a text view.
 */
package com.evvolor.market;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.evvolor.market.utils.TextLinkClickHandler;
import com.evvolor.market.utils.ViewPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import my.android.util.LinkClickMovement.LinkType;
import my.android.util.LinkClickMovement.UrlType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app page and the links of its editor comment. */
public class AppPageTest extends MarketTestCase {

    static AppActivity openApp(String code) {
        // Name and icon are empty, so the title checked later comes from the loaded app data, not
        // from the intent.
        Intent intent = new Intent().putExtra("code", code).putExtra("name", "").putExtra("icon", "");
        AppActivity page = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        TabLayout tabs = page.findViewById(R.id.tabs);
        // A tab count above zero is the point every caller treats as the page being ready.
        waitFor(() -> tabs.getTabCount() > 0);
        return page;
    }

    @Test
    public void appPageShowsHeaderDetailAndOlderRevisions() {
        AppActivity page = openApp("com.evvolor.starblaster");
        assertEquals("Star Blaster", page.getSupportActionBar().getTitle().toString());
        assertEquals("Download", ((TextView) page.findViewById(R.id.down_download)).getText().toString());
        TabLayout tabs = page.findViewById(R.id.tabs);
        assertEquals("Detail", tabs.getTabAt(0).getText().toString());
        assertEquals("Older versions", tabs.getTabAt(1).getText().toString());

        // Fragments are fetched from the adapter by tab index. Index 0 is Detail and 1 is Older
        // versions, matching the tab titles above.
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter();
        View detail = adapter.getItem(0).getView();
        assertEquals("Fly through the asteroid belt and blast the invaders.",
                ((TextView) detail.findViewById(R.id.app_detail_description)).getText().toString());
        assertEquals("Action", ((TextView) detail.findViewById(R.id.app_detail_category)).getText().toString());
        // The editor comment is read as a Spanned so that its link can be taken from a URLSpan.
        // The link points to another app's page, the same form route() sends to AppActivity below.
        Spanned comment = (Spanned) ((TextView) detail.findViewById(R.id.app_detail_editor_comment)).getText();
        assertEquals("http://www.appsite.example/app/com.evvolor.ninjarun",
                comment.getSpans(0, comment.length(), URLSpan.class)[0].getURL());

        // the newest revision is the header's; the two older ones are listed
        GridLayout revisions = adapter.getItem(1).getView().findViewById(R.id.app_histories_list);
        // The second row's version must be non-empty as well as the row count reaching 2. The
        // condition therefore holds only once the last row is filled, not merely added.
        waitFor(() -> revisions.getChildCount() == 2
                && ((TextView) revisions.getChildAt(1).findViewById(R.id.app_version)).getText().length() > 0);
        assertEquals("Version 2.0.0", ((TextView) revisions.getChildAt(0).findViewById(R.id.app_version)).getText().toString());
        assertEquals("44.92 KB", ((TextView) revisions.getChildAt(0).findViewById(R.id.filesize)).getText().toString());
        assertEquals("Version 1.0.0", ((TextView) revisions.getChildAt(1).findViewById(R.id.app_version)).getText().toString());

        // Clicking the category row opens that category's list. Here Action is sent as category 1.
        detail.findViewById(R.id.app_detail_category_layout).performClick();
        Intent category = nextStarted();
        assertEquals(AppListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(1, category.getIntExtra("category", 0));
    }

    @Test
    public void unknownAppShowsTheErrorNotice() {
        // The code matches no app, so loading ends in the generic error toast instead of tabs.
        Intent intent = new Intent().putExtra("code", "com.example.none");
        Robolectric.buildActivity(AppActivity.class, intent).setup();
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent route(String url, UrlType urlType, LinkType linkType) {
        // allowClicks is called before each link, as click() in DownloadTest does before each
        // button press, so consecutive routes are not treated as repeated clicks.
        allowClicks();
        new TextLinkClickHandler(anActivity()).onLinkClick(url, urlType, linkType);
        // The result is null when the handler started nothing, which the last two checks rely on.
        return nextStarted();
    }

    @Test
    public void editorCommentLinksAreRouted() {
        // The cases run through an app page, the app list, the game list, a site page, an outside
        // site, and finally an email address and an image, which start nothing.
        Intent app = route("http://www.appsite.example/app/com.evvolor.ninjarun", UrlType.WEB_URL, LinkType.LINK);
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("com.evvolor.ninjarun", app.getStringExtra("code"));

        Intent apps = route("http://m.appsite.example/apk", UrlType.WEB_URL, LinkType.LINK);
        assertEquals(AppListActivity.class.getName(), apps.getComponent().getClassName());
        assertEquals("app", apps.getStringExtra("type"));

        // The query string does not stop the path from being read as the game list.
        Intent games = route("http://www.appsite.example/game?x=1", UrlType.WEB_URL, LinkType.LINK);
        assertEquals("game", games.getStringExtra("type"));

        // A site path that is neither an app nor a list opens WebActivity with the full URL, query
        // included.
        Intent page = route("http://www.appsite.example/about?lang=en", UrlType.WEB_URL, LinkType.LINK);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.appsite.example/about?lang=en", page.getStringExtra("url"));

        // A link to another site also keeps its whole URL in the url extra.
        Intent outside = route("http://www.example.org/blocks", UrlType.WEB_URL, LinkType.LINK);
        assertEquals("http://www.example.org/blocks", outside.getStringExtra("url"));

        assertNull(route("mail@example.org", UrlType.EMAIL_ADDRESS, LinkType.LINK));
        assertNull(route("http://www.example.org/a.png", UrlType.WEB_URL, LinkType.IMAGE));
    }
}
