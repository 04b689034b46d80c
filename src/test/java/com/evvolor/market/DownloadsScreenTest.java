package com.evvolor.market;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.task.TaskDbController.TaskModel;
import com.evvolor.market.views.MyWebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evvolor.market.DownloadTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads screen, its storage permission, the web page downloads and the task table. */
public class DownloadsScreenTest extends MarketTestCase {

    static SQLiteDatabase database() {
        return ReflectionHelpers.getField(TaskDbController.getInstance(), "database");
    }

    static TaskModel row(String name, String code, String version, int status, int createdAt) throws IOException {
        TaskModel task = new TaskModel();
        task.setId((code + version).hashCode());
        task.setName(name);
        task.setApkCode(code);
        task.setVersion(version);
        task.setPath(App.apkDir + code + "-" + version + ".apk");
        task.setCreatedAt(createdAt);
        task.setStatus(status);
        database().insert("Task", null, task.toContentValues());
        new File(task.getPath()).createNewFile();
        return task;
    }

    static List<String> rows(RecyclerView list, int viewId) {
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i).findViewById(viewId)));
        }
        return texts;
    }

    static void confirm(DownloadingActivity activity, int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void downloadsListNewestFirstAndDeleteWithTheirFiles() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskModel torch = row("Torch", "com.evvolor.torch", "1.0.2", 1, 100);
        TaskModel calc = row("Calc Plus", "com.evvolor.calcplus", "2.2", 0, 200);
        TaskModel files = row("File Box", "com.evvolor.filebox", "4.0.1", 9, 300);
        DownloadingActivity activity = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(Arrays.asList("File Box", "Calc Plus", "Torch"), rows(list, R.id.down_app_name));
        assertEquals(Arrays.asList("Pending", "Paused", "Install"), rows(list, R.id.down_download));
        assertEquals("Version: 4.0.1", rows(list, R.id.down_app_version).get(0));

        confirm(activity, R.id.delete_all_completed);
        assertEquals(Arrays.asList("File Box", "Calc Plus"), rows(list, R.id.down_app_name));
        assertFalse(new File(torch.getPath()).exists());
        assertTrue(new File(calc.getPath()).exists());

        confirm(activity, R.id.delete_all);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(TaskDbController.getInstance().listAll().isEmpty());
        assertFalse(new File(files.getPath()).exists());
    }

    @Test
    public void storagePermissionIsAskedFor() {
        DownloadingActivity activity = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(3003, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission to write to the storage", ShadowToast.getTextOfLatestToast());
    }

    private static long onlyRequest(ShadowDownloadManager downloads) {
        for (long id = 0; id < 100; id++) {
            if (downloads.getRequest(id) != null) {
                return id;
            }
        }
        throw new AssertionError("no request");
    }

    @Test
    public void webPageLinksOpenPagesAndDownloadThroughDownloadManager() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "http://m.market.example/")).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        MyWebViewClient client = new MyWebViewClient(new ProgressDialog(page), "");

        client.shouldOverrideUrlLoading(web, "http://m.market.example/app/com.evvolor.torch");
        assertEquals("com.evvolor.torch", nextStarted().getStringExtra("code"));
        client.shouldOverrideUrlLoading(web, "http://www.market.example/news");
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());
        client.shouldOverrideUrlLoading(web, "http://www.example.org/");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        client.shouldOverrideUrlLoading(web, "http://dl-market.example/down.do/com.evvolor.torch");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        assertFalse(client.shouldOverrideUrlLoading(web, "http://m.market.example/down/list"));

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        client.shouldOverrideUrlLoading(web, "http://dl.market.example/down.do/com.evvolor.torch?from=web");
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        long id = onlyRequest(downloads);
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> true);
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("com.evvolor.torch.apk"));

        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> true);
        assertEquals(0, downloads.getRequestCount());

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.evvolor.chatter.apk");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        client.shouldOverrideUrlLoading(web, "http://dl.market.example/down.do/com.evvolor.chatter");
        assertEquals("file://" + saved.getPath(), nextStarted().getDataString());
        assertEquals(0, downloads.getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "unknown://link");
        assertNull(nextStarted());
    }

    @Test
    public void taskTableKeepsOneRowPerVersionAndAnswersByStatus() throws IOException {
        TaskDbController tasks = TaskDbController.getInstance();
        TaskModel first = tasks.insertTask("u", "Torch", "com.evvolor.torch", "1.0.2", "/a.apk");
        assertEquals(9, first.getStatus());
        assertNull(tasks.insertTask("u2", "Torch", "com.evvolor.torch", "1.0.2", "/b.apk"));
        assertNull(tasks.insertTask("u", "", "com.evvolor.torch", "1.0.1", "/c.apk"));
        assertEquals(first, tasks.getOrInsertTask("u3", "Torch", "com.evvolor.torch", "1.0.2", "/d.apk"));

        row("Chatter", "com.evvolor.chatter", "7.0", 9, 1);
        row("Music Box", "com.evvolor.musicbox", "6.1", 5, 2);
        row("Photo Lab", "com.evvolor.photolab", "3.3", 1, 3);
        assertEquals("com.evvolor.chatter", tasks.findNextQueued().getApkCode());
        assertEquals("com.evvolor.musicbox", tasks.listDownloading().get(0).getApkCode());
        assertEquals(1, tasks.listCompleted().size());
        assertEquals("/a.apk", tasks.takePathAndRemove("com.evvolor.torch", "1.0.2"));
        assertEquals("", tasks.takePathAndRemove("com.evvolor.torch", "1.0.2"));
        assertNull(tasks.updateStatusByCodeVersion("com.evvolor.torch", "1.0.2", 1));
    }

    @Test
    public void tasksOfDatabaseVersionOneAreKept() {
        database().close();
        ReflectionHelpers.setStaticField(TaskDbController.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("EvvoLorMain.db");
        SQLiteDatabase old = app.openOrCreateDatabase("EvvoLorMain.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE Task(id INTEGER PRIMARY KEY, name VARCHAR, apk_code VARCHAR, version VARCHAR, path VARCHAR, is_completed INTEGER)");
        old.execSQL("INSERT INTO Task VALUES (1, 'Torch', 'com.evvolor.torch', '1.0.1', '/t.apk', 1), (2, 'Chatter', 'com.evvolor.chatter', '6.9', '/c.apk', 0)");
        old.setVersion(1);
        old.close();

        TaskDbController tasks = TaskDbController.getInstance();
        assertEquals(1, tasks.findByCodeVersion("com.evvolor.torch", "1.0.1").getStatus());
        TaskModel unfinished = tasks.listDownloading().get(0);
        assertEquals("/c.apk", unfinished.getPath());
        assertTrue(unfinished.getCreatedAt() > 0);
        assertEquals(2, tasks.listAll().size());
        assertNull(tasks.insertTask("u", "Torch", "com.evvolor.torch", "1.0.1", "/x.apk"));
    }
}
