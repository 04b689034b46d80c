package com.evvolor.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.views.DownloadButton;
import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub market server. Android installs the declared
 * content providers before the app starts; Robolectric does not, so Picasso's is set up here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        stub.MarketServer.ensureRunning();
    }

    /**
     * App names its storage once per process, and the tests share one process: each test's
     * storage is put back at that place, empty.
     */
    @Before
    public void newDevice() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evvolor.market.com.squareup.picasso");
        File storage = new File(App.storageRoot).getParentFile();
        if (storage.exists()) {
            try (Stream<Path> files = Files.walk(storage.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        new File(App.apkDir).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** The app keeps these for the life of its process; each test is a new process. */
    @After
    public void endProcess() {
        App.clearTasks();
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        TaskDbController tasks = ReflectionHelpers.getStaticField(TaskDbController.class, "instance");
        if (tasks != null) {
            ReflectionHelpers.<android.database.sqlite.SQLiteDatabase>getField(tasks, "database").close();
            ReflectionHelpers.setStaticField(TaskDbController.class, "instance", null);
        }
        allowClicks();
        online();
    }

    /** Until online() or the end of the test, market API requests fail as they do with no network. */
    public static void offline() {
        Class<?> service = ReflectionHelpers.loadClass(ApiManager.class.getClassLoader(),
                "com.evvolor.market.api.ApiManager$MarketService");
        ReflectionHelpers.setStaticField(ApiManager.class, "service", new Retrofit.Builder().baseUrl("http://localhost:1/")
                .addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(service));
    }

    public static void online() {
        ReflectionHelpers.setStaticField(ApiManager.class, "service", null);
    }

    /** Ends the quiet time after a click, in which JumpUtil and DownloadButton do nothing. */
    public static void allowClicks() {
        ReflectionHelpers.setStaticField(JumpUtil.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(DownloadButton.class, "lastClickTime", 0L);
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, until the condition holds,
     * while the other threads work.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static Activity anActivity() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
