/*
 * Drives the older screens under Robolectric against the running API. The tests share App's static
 * session: each signUp makes the new user the current one, and App.login switches users without a
 * request. Every test therefore starts with fresh unique names. Rows are built straight from the
 * adapters, end-of-list scrolling is faked on the list's listener, and paged requests are awaited
 * through the inherited waitFor and nextStarted.
 */
package com.evvolor.market;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.components.AHApi;
import com.evvolor.market.components.AHResp;
import com.evvolor.market.utils.ViewPagerAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static com.evvolor.market.DownloadTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older screens: sign up, sign in, comments, my apps, my replies and their threads. */
public class AccountsTest extends MarketTestCase {

    static String unique(String name) {
        // Appends up to nine digits of nanoTime, for example "ann" + 123456789 gives
        // "ann123456789", so repeated runs rarely reuse a registered name.
        return name + (System.nanoTime() % 1000000000L);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Signs up through the screen, which signs the new user in. */
    static String signUp(String name) {
        SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(screen, R.id.username, name);
        type(screen, R.id.password, "secret");
        type(screen, R.id.repeat_password, "secret");
        type(screen, R.id.email, name + "@example.org");
        screen.findViewById(R.id.signup).performClick();
        // The screen finishes after a successful sign-up, and only then is App.token set.
        waitFor(screen::isFinishing);
        return App.token;
    }

    static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // no arguments give an empty map.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String field(AHResp resp, String name) throws Exception {
        // getData holds the envelope's data as JSON text, so it is parsed again here.
        return new JSONObject(resp.getData()).getString(name);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, which works even when the
        // ListView has laid out no children.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) {
        // The position is passed as the item id too.
        list.performItemClick(row(list, position), position, position);
    }

    /** Scrolls to the end of the list as the user does. */
    static void scrollToEnd(ListView list) {
        // The screens' scroll listener is read from ListView's private field. Reporting the first
        // row as 0 with all rows visible, followed by an idle state, looks like the user reaching
        // the end.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Waits for the list to hold count rows, then for any answer still on its way. */
    static void shows(ListView list, int count) throws InterruptedException {
        waitFor(() -> list.getAdapter().getCount() == count);
        // The pause gives an extra page time to arrive, so a list that overshoots the count fails
        // the final assert instead of passing early.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void signUpSignsTheNewUserInAndRefusesWhatIsWrong() {
        String name = unique("ann");
        String token = signUp(name);
        assertEquals(name, App.username);
        assertEquals(token, App.identifyPrefs.getString("token", ""));
        assertTrue(App.avatar.endsWith("avatar/" + name + ".png"));

        // The same name is used again: first with mismatched passwords, then correctly, which the
        // server refuses as taken. The screen stays open.
        SignUpActivity again = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(again, R.id.username, name);
        type(again, R.id.password, "secret");
        type(again, R.id.repeat_password, "other");
        again.findViewById(R.id.signup).performClick();
        waitFor(() -> "The passwords do not match".equals(ShadowToast.getTextOfLatestToast()));
        type(again, R.id.repeat_password, "secret");
        again.findViewById(R.id.signup).performClick();
        waitFor(() -> "This name is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void signInNeedsBothFieldsAndTheRightPassword() {
        String name = unique("bob");
        signUp(name);
        // Signs out, so the sign-in screen starts with no token.
        App.login("", "", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signin).performClick();
        // Empty fields are refused without a request, so the toast is already there and needs no
        // waitFor.
        assertEquals("Username and password are required", ShadowToast.getTextOfLatestToast());

        type(login, R.id.username, name);
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.signin).performClick();
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in leaves the token empty.
        assertEquals("", App.token);

        type(login, R.id.password, "secret");
        login.findViewById(R.id.signin).performClick();
        waitFor(login::isFinishing);
        assertEquals(name, App.username);

        login.findViewById(R.id.signup).performClick();
        Intent signUp = nextStarted();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The flags are exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, signUp.getFlags());
    }

    static Fragment commentsTab(String code) {
        // Position 2 is the comments tab, the third one AppActivity adds.
        ViewPager pager = AppPageTest.openApp(code).findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(2);
    }

    @Test
    public void commentsArePostedAndAnswered() {
        Fragment comments = commentsTab("com.evvolor.blockdrop");
        View tab = comments.getView();
        ListView list = tab.findViewById(R.id.comments_list);
        // Waits until the first load has finished, so later counts are not mixed with it.
        waitFor(() -> tab.findViewById(R.id.progress).getVisibility() == View.GONE);
        type(tab, R.id.content, "Nice");
        tab.findViewById(R.id.send).performClick();
        // Signed out, the post is refused locally and the toast appears at once.
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());

        String ann = unique("ann");
        signUp(ann);
        tab.findViewById(R.id.send).performClick();
        // The count of 1 assumes this app has no comments on the server yet.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
        assertEquals(ann, text(row(list, 0).findViewById(R.id.username)));
        assertEquals("", text(tab.findViewById(R.id.content)));

        String bob = unique("bob");
        signUp(bob);
        // Tapping a row puts the tab into reply mode for that row's author.
        tap(list, 0);
        EditText content = tab.findViewById(R.id.content);
        assertEquals("Reply to " + ann + ":", content.getHint().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.cancel_reply).getVisibility());
        content.setText("Thanks");
        tab.findViewById(R.id.send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The newest comment is shown first.
        assertEquals("Thanks", text(row(list, 0).findViewById(R.id.comment_content)));

        tab.findViewById(R.id.cancel_reply).performClick();
        assertEquals("", content.getHint().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.cancel_reply).getVisibility());

        // the answer to a post comes after the screen was left
        content.setText("Bye");
        tab.findViewById(R.id.send).performClick();
        // The fragment is removed while the post is still on its way.
        comments.getFragmentManager().beginTransaction().remove(comments).commitNow();
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void commentPagesStopAfterTheLastOneWithOneNotice() {
        signUp(unique("cid"));
        for (int i = 1; i <= 6; i++) {
            // reply "0" makes each post a new comment, not an answer.
            assertEquals(0, AHApi.post("comment/do", fields("token", App.token, "code", "com.evvolor.desertrally",
                    "content", "Lap " + i, "reply", "0")).getCode());
        }
        View tab = commentsTab("com.evvolor.desertrally").getView();
        ListView list = tab.findViewById(R.id.comments_list);
        scrollToEnd(list);
        // Comments come in pages of five, newest first, so six posts give pages of 5 and 1. The
        // third scroll finds nothing more and shows the notice, and a fourth shows no second
        // toast.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Lap 6", text(row(list, 0).findViewById(R.id.comment_content)));
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 6);
        scrollToEnd(list);
        assertEquals("No more comments", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(list);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    static void download(String code, String version) throws Exception {
        // Only code and version matter here, since the name is not used by AppDownload.
        ApiManager.AppDownload download = new ApiManager.AppDownload("", code, version);
        // One timestamp in seconds is shared by the Timestamp header and both derived headers.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HttpURLConnection connection = (HttpURLConnection) new URL(download.getUrl()).openConnection();
        connection.setRequestProperty("Timestamp", timestamp);
        connection.setRequestProperty("Signature", download.getSignature(timestamp));
        connection.setRequestProperty("code", download.getCode(timestamp));
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read, so the download completes and enters the user's history.
            in.readAllBytes();
        }
    }

    @Test
    public void myAppsListsTheDownloadHistory() throws Exception {
        signUp(unique("dan"));
        download("com.evvolor.torch", "1.0.1");
        download("com.evvolor.calcplus", "2.2");
        // Only create() runs, and the simulated scroll below triggers the load.
        MyAppsActivity screen = Robolectric.buildActivity(MyAppsActivity.class).create().get();
        ListView list = screen.findViewById(R.id.app_list);
        scrollToEnd(list);
        shows(list, 2);
        // The later download comes first. 2.2 is marked Installed, while torch at 1.0.1 is offered
        // an Update.
        assertEquals("Calc Plus", text(row(list, 0).findViewById(R.id.app_name)));
        assertEquals("Installed", text(row(list, 0).findViewById(R.id.app_action)));
        assertEquals("Version: 1.0.1", text(row(list, 1).findViewById(R.id.app_version)));
        assertEquals("Update", text(row(list, 1).findViewById(R.id.app_action)));

        tap(list, 1);
        Intent page = nextStarted();
        assertEquals(AppActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("com.evvolor.torch", page.getStringExtra("code"));
    }

    @Test
    public void myRepliesOpenTheThreadToAnswerInIt() throws Exception {
        String ann = unique("ann");
        String annToken = signUp(ann);
        AHResp first = AHApi.post("comment/do", fields("token", annToken, "code", "com.evvolor.chatter",
                "content", "Works well", "reply", "0"));
        String bob = unique("bob");
        String bobToken = signUp(bob);
        // The answer's reply field carries the first comment's id.
        AHResp answer = AHApi.post("comment/do", fields("token", bobToken, "code", "", "content", "Agreed",
                "reply", field(first, "id")));

        // Switches back to ann with no request and an empty avatar.
        App.login(annToken, ann, "");
        MyRepliesActivity replies = Robolectric.buildActivity(MyRepliesActivity.class).create().get();
        ListView entries = replies.findViewById(R.id.item_list);
        scrollToEnd(entries);
        shows(entries, 2);
        assertEquals(bob, text(row(entries, 0).findViewById(R.id.username)));
        tap(entries, 0);
        Intent thread = nextStarted();
        // The thread is opened with the answer's uid as "rid" and the first comment's id as
        // "origin".
        assertEquals(field(answer, "uid"), thread.getStringExtra("rid"));
        assertEquals(field(first, "id"), thread.getStringExtra("origin"));

        MyReplyDetailActivity detail = Robolectric.buildActivity(MyReplyDetailActivity.class, thread).create().get();
        ListView list = detail.findViewById(R.id.reply_list);
        scrollToEnd(list);
        shows(list, 2);
        // Row 0 uses the right-side layout and row 1 the left one, which tells the two authors
        // apart.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.right_reply).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.left_reply).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.left_reply).getVisibility());

        // Tapping row 0 keeps the reply area hidden, while tapping row 1 shows it.
        tap(list, 0);
        assertEquals(View.GONE, detail.findViewById(R.id.reply_area).getVisibility());
        tap(list, 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reply_area).getVisibility());
        type(detail, R.id.content, "Thank you");
        detail.findViewById(R.id.send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Thank you", text(row(list, 0).findViewById(R.id.right_content)));
        detail.findViewById(R.id.cancel_reply).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.reply_area).getVisibility());
    }

    @Test
    public void anUnreadableAnswerIsAFailedResponse() {
        // An unknown path gives an unreadable body and so a failed AHResp. A refusal inside a
        // readable envelope still counts as ok and carries the server's code and message.
        assertFalse(AHApi.get("nowhere", fields()).isOk());
        AHResp refused = AHApi.post("center/downloads", fields("token", "nobody", "page", "1"));
        assertTrue(refused.isOk());
        assertEquals(401, refused.getCode());
        assertEquals("Please sign in", refused.getMsg());
        // Unparsable text gives an empty JSONObject rather than an exception.
        assertEquals(0, AHApi.singleJson("not json").length());
    }
}
