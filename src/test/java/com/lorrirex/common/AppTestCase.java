package com.lorrirex.common;

import android.os.Looper;

import com.lorrirex.common.example.ExampleApplication;
import com.lorrirex.common.log.Logger;
import com.lorrirex.stubs.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;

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

    /** The stand-in server's dynamic key (16 bytes, as AES wants). */
    protected static final String DYNAMIC_KEY = "0123456789abcdef";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected ExampleApplication app;
    protected AppServer server;

    @Before
    public void setUpApplication() {
        app = (ExampleApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetSingletons() throws Exception {
        if (server != null) {
            server.stop();
        }
        app.disposeDatabase();
        Logger.stop();
        for (String name : SINGLETONS) {
            resetSingleton(name);
        }
    }

    protected static void resetSingleton(String className) throws Exception {
        Field field = Class.forName(className).getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the stand-in app server of stubs/ on a free loopback port. */
    protected AppServer startServer() throws IOException {
        server = new AppServer(0, temp.newFolder(), DYNAMIC_KEY);
        return server;
    }

    /** The same bytes for the same size, so a failure repeats. */
    protected static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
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
