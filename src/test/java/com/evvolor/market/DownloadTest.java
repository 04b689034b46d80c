/*
 * Drives downloads end to end under Robolectric. A test clicks a button on an app page, the
 * revisions tab, the downloads screen or settings, then follows the button text and the
 * TaskDbController row for that code and version until the file is on disk and an install is
 * requested. Before each test, the FileDownloader service is bound inside the test process and the
 * storage reports free space. The tests cover the repeat-click guard, pause and resume, the
 * install permission flow through SwitchActivity, a three-slot task pool with the rest waiting,
 * refused and missing versions that drop their row, and App.onCreate picking up rows left
 * downloading.
 */
package com.evvolor.market;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.task.TaskDbController.TaskModel;
import com.evvolor.market.utils.ViewPagerAdapter;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads through DownloadButton, App's task pool, TaskDbController and FileDownloader. */
public class DownloadTest extends MarketTestCase {

    /**
     * Android binds FileDownloader's service when the app asks, in the service's own process with
     * its own message flow, and reports the storage's free space. Here the service shares the
     * app's process, so its flow is handed back to the app's side after it starts.
     */
    @Before
    public void bindDownloadService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setComponentNameAndServiceForBindService makes a bind to the separate-process service
        // return the binder of a service built here with Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent()));
        // MessageSnapshotGate is not public, so it is made through its declared no-argument
        // constructor after setAccessible. It is then set as the receiver of the message flow,
        // which is how progress reaches the app side in this setup.
        Constructor<?> gate = Class.forName("com.liulishuo.filedownloader.MessageSnapshotGate").getDeclaredConstructor();
        gate.setAccessible(true);
        MessageSnapshotFlow.getImpl().setReceiver((MessageSnapshotFlow.MessageReceiver) gate.newInstance());
        // Registers 1 << 20, which is 1,048,576, as the total, free and available block counts for
        // external storage, so a free-space check sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    /**
     * Looks up the download row by code and version. Tests take a null result to mean the row was
     * deleted.
     */
    static TaskModel row(String code, String version) {
        return TaskDbController.getInstance().findByCodeVersion(code, version);
    }

    /**
     * allowClicks runs before each press, so the half-second repeat guard does not swallow clicks
     * a test means as separate presses.
     */
    static void click(View button) {
        allowClicks();
        button.performClick();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void headerButtonDownloadsAndInstalls() {
        View button = AppPageTest.openApp("com.evvolor.torch").findViewById(R.id.down_download);
        click(button);
        // a second click within half a second is ignored, so it pauses nothing
        button.performClick();
        // A percent label shows the download kept running after the ignored second click. The
        // Install label follows once it finishes.
        waitFor(() -> text(button).endsWith("%"));
        waitFor(() -> text(button).equals("Install"));
        TaskModel row = row("com.evvolor.torch", "1.0.2");
        assertEquals(1, row.getStatus());
        assertEquals(12000, new File(row.getPath()).length());

        // without the install permission SwitchActivity asks for it
        Intent ask = nextStarted();
        assertEquals(SwitchActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(3001, ask.getIntExtra("type", 0));
        assertEquals(row.getPath(), ask.getStringExtra("param"));

        // With the permission granted, a click on the Install button starts the install intent
        // directly, through the apkProvider content URI named after code and version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        click(button);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.evvolor.market.apkProvider/apk/com.evvolor.torch-1.0.2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void switchActivityAsksForTheInstallPermissionThenInstalls() {
        String apk = App.apkDir + "com.evvolor.torch-1.0.2.apk";
        Intent ask = new Intent().putExtra("type", 3001).putExtra("param", apk);
        SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class, ask).setup().get();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The positive button leads to the unknown-sources settings screen, started for a result.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning RESULT_OK once the permission is granted makes the activity start the install
        // and finish itself.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals("content://com.evvolor.market.apkProvider/apk/com.evvolor.torch-1.0.2.apk", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderRevisionPausesAndResumes() {
        AppActivity page = AppPageTest.openApp("com.evvolor.turbokart");
        ViewPagerAdapter tabs = (ViewPagerAdapter) ((ViewPager) page.findViewById(R.id.pager)).getAdapter();
        GridLayout revisions = tabs.getItem(1).getView().findViewById(R.id.app_histories_list);
        // This app has one older revision, 2.4. The button used is that row's own, not the
        // header's.
        waitFor(() -> revisions.getChildCount() == 1);
        View button = revisions.getChildAt(0).findViewById(R.id.down_download);
        click(button);
        waitFor(() -> text(button).endsWith("%"));
        // This separate press pauses the running download.
        click(button);
        waitFor(() -> text(button).equals("Paused"));
        assertEquals(0, row("com.evvolor.turbokart", "2.4").getStatus());
        // After the pause the row is kept, but App's pool no longer holds a task for it.
        assertTrue(App.getTask("com.evvolor.turbokart", "2.4") == null);

        click(button);
        // Right after the resume click the label reads Downloading, before any percent arrives.
        assertEquals("Downloading", text(button));
        waitFor(() -> text(button).equals("Install"));
        assertEquals(63000, new File(row("com.evvolor.turbokart", "2.4").getPath()).length());
    }

    @Test
    public void aRowShownInAnEarlierRowsViewResumesItsOwnDownload() throws java.io.IOException {
        View page = AppPageTest.openApp("com.evvolor.calcplus").findViewById(R.id.down_download);
        // The calcplus download is started and then paused from its own page.
        click(page);
        waitFor(() -> text(page).endsWith("%"));
        click(page);
        waitFor(() -> text(page).equals("Paused"));
        TaskModel calc = row("com.evvolor.calcplus", "2.2");
        // A finished torch row is added with a created time one later than calcplus. The screen
        // lists it first, so the labels read Install, then Paused.
        DownloadsScreenTest.row("Torch", "com.evvolor.torch", "1.0.2", 1, calc.getCreatedAt() + 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadingActivity downloads = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        android.support.v7.widget.RecyclerView list = downloads.findViewById(R.id.list);
        assertEquals(java.util.Arrays.asList("Install", "Paused"), DownloadsScreenTest.rows(list, R.id.down_download));

        // Deleting every completed row drops torch, so row 0 now holds the paused calcplus
        // download.
        DownloadsScreenTest.confirm(downloads, R.id.delete_all_completed);
        assertEquals(java.util.Arrays.asList("Paused"), DownloadsScreenTest.rows(list, R.id.down_download));
        View button = list.getChildAt(0).findViewById(R.id.down_download);
        click(button);
        waitFor(() -> text(button).equals("Install"));
        assertEquals(1, row("com.evvolor.calcplus", "2.2").getStatus());
        // Exactly one install request follows, for calcplus's path. The second nextStarted finds
        // nothing, so the deleted torch row started no install.
        assertEquals(calc.getPath(), nextStarted().getStringExtra("param"));
        assertNull(nextStarted());
    }

    @Test
    public void atMostThreeRunAndTheNextStartsWhenOneEnds() {
        String[] codes = {"com.evvolor.calcplus", "com.evvolor.filebox", "com.evvolor.wordmaze", "com.evvolor.torch"};
        View[] buttons = new View[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Each app gets its own page. The four buttons are clicked in order, so the fourth
            // click finds the pool full.
            buttons[i] = AppPageTest.openApp(codes[i]).findViewById(R.id.down_download);
        }
        for (View button : buttons) {
            click(button);
        }
        assertTrue(App.isTaskPoolFull());
        assertEquals("Three downloads are running, this one waits", ShadowToast.getTextOfLatestToast());
        assertEquals("Pending", text(buttons[3]));
        // The waiting torch row has status 9 while the first three run.
        assertEquals(9, row("com.evvolor.torch", "1.0.2").getStatus());

        // Once one of the first three ends, torch starts and completes its full file. Wordmaze,
        // the third started, also completes.
        waitFor(() -> row("com.evvolor.torch", "1.0.2").getStatus() == 1);
        assertEquals(12000, new File(row("com.evvolor.torch", "1.0.2").getPath()).length());
        waitFor(() -> row("com.evvolor.wordmaze", "1.1").getStatus() == 1);
    }

    @Test
    public void refusedAndMissingDownloadsShowTheirNoticeAndDropTheRow() {
        // With App.token set to "expired" the download is refused. The toast shows, the row is
        // deleted, and the button goes back to Download.
        App.token = "expired";
        View button = AppPageTest.openApp("com.evvolor.calcplus").findViewById(R.id.down_download);
        click(button);
        waitFor(() -> ShadowToast.showedToast("The download was refused"));
        waitFor(() -> row("com.evvolor.calcplus", "2.2") == null);
        assertEquals("Download", text(button));

        App.token = "";
        // With the token emptied again, a torch 0.9 row is inserted by hand. Its download is then
        // reported as no longer found, and the row is removed.
        TaskDbController.getInstance().getOrInsertTask("", "Torch", "com.evvolor.torch", "0.9", App.apkDir + "t.apk");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadingActivity downloads = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        View rowButton = ((android.support.v7.widget.RecyclerView) downloads.findViewById(R.id.list))
                .getChildAt(0).findViewById(R.id.down_download);
        click(rowButton);
        waitFor(() -> "This version can no longer be found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row("com.evvolor.torch", "0.9"));
    }

    @Test
    public void aRestartPicksUpTheInterruptedDownloads() {
        // The row is inserted and marked downloading with no download running. Calling
        // App.onCreate again has to resume it.
        TaskModel row = TaskDbController.getInstance().getOrInsertTask("", "Photo Lab", "com.evvolor.photolab", "3.2",
                App.apkDir + "com.evvolor.photolab-3.2.apk");
        TaskDbController.getInstance().markDownloading(row.getId());
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        waitFor(() -> row("com.evvolor.photolab", "3.2").getStatus() == 1);
        assertEquals(44000, new File(row.getPath()).length());
        // The finished download also asks for an install with this row's path.
        assertEquals(row.getPath(), nextStarted().getStringExtra("param"));
    }

    @Test
    public void aFailedDownloadStartsTheNextQueuedOne() throws java.io.IOException {
        // The torch 0.9 row is marked downloading, and a chatter row with status 9 is created one
        // later. On restart the 0.9 download fails and is dropped, and chatter runs to the end.
        TaskModel missing = TaskDbController.getInstance().getOrInsertTask("", "Torch", "com.evvolor.torch", "0.9",
                App.apkDir + "t.apk");
        TaskDbController.getInstance().markDownloading(missing.getId());
        DownloadsScreenTest.row("Chatter", "com.evvolor.chatter", "6.9", 9, missing.getCreatedAt() + 1);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        waitFor(() -> row("com.evvolor.chatter", "6.9").getStatus() == 1);
        assertNull(row("com.evvolor.torch", "0.9"));

        // A second row with status 9 is added. The refused calcplus download is the failure that
        // must start it.
        DownloadsScreenTest.row("Music Box", "com.evvolor.musicbox", "6.0", 9, missing.getCreatedAt() + 2);
        App.token = "expired";
        click(AppPageTest.openApp("com.evvolor.calcplus").findViewById(R.id.down_download));
        waitFor(() -> row("com.evvolor.musicbox", "6.0").getStatus() == 1);
    }

    @Test
    public void settingsNamesTheNewVersionAndDownloadsIt() {
        // The settings page names the new version only after latest_version is in App.statePrefs,
        // so that key is waited for before the screen is built.
        waitFor(() -> App.statePrefs.contains("latest_version"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Position 3 of the pager is the settings page.
        pager.setCurrentItem(3, false);
        View settings = ((ViewPagerAdapter) pager.getAdapter()).getItem(3).getView();
        assertEquals("Version 1.1.0 is available", text(settings.findViewById(R.id.upgrade)));
        View button = settings.findViewById(R.id.upgrade_down);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(button);
        waitFor(() -> text(button).equals("Install"));
        // The finished upgrade's row is keyed by this app's own code and the new version.
        assertEquals(36000, new File(row("com.evvolor.market", "1.1.0").getPath()).length());

        // The install intent from the finished upgrade is taken off first, so the next started
        // activity is the downloads screen.
        nextStarted();
        click(settings.findViewById(R.id.downloads));
        assertEquals(DownloadingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
