package com.lorrirex.common;

import android.os.Looper;

import com.lorrirex.common.example.ExampleApplication;
import com.lorrirex.common.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test under Robolectric with ExampleApplication, and drops the library's process-wide
 * singletons afterwards, since Robolectric gives each test a new application in the same process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] SINGLETONS = {
            "com.lorrirex.common.app.ServiceConfig", "com.lorrirex.common.data.DataManager",
            "com.lorrirex.common.file.FileManager", "com.lorrirex.common.gcm.MessageDispatcher",
            "com.lorrirex.common.sql.DatabaseHelper", "com.lorrirex.common.update.UpdateManager"};

    protected ExampleApplication app;

    @Before
    public void setUpApplication() {
        app = (ExampleApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetSingletons() throws Exception {
        Logger.stop();
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs what is posted to the main looper until the condition holds or the time is up. */
    protected static boolean waitFor(long timeoutMillis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
