package com.evvolor.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.utils.JumpUtil;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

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

    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evvolor.market.com.squareup.picasso");
    }

    /** The app keeps these for the life of its process; each test is a new process. */
    @After
    public void endProcess() {
        App.clearTasks();
        TaskDbController tasks = ReflectionHelpers.getStaticField(TaskDbController.class, "instance");
        if (tasks != null) {
            ReflectionHelpers.<android.database.sqlite.SQLiteDatabase>getField(tasks, "database").close();
            ReflectionHelpers.setStaticField(TaskDbController.class, "instance", null);
        }
        allowClicks();
    }

    /** Ends the quiet time after a click, in which JumpUtil opens nothing. */
    public static void allowClicks() {
        ReflectionHelpers.setStaticField(JumpUtil.class, "lastClickTime", 0L);
    }

    /** Runs the main looper until the condition holds, while the io threads answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
