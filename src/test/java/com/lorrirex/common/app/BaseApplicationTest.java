/*
 * Tests BaseApplication under Robolectric. It covers startup state, the activity registry, exit
 * and main-service shutdown, receiver registration with the broadcast permission, and
 * uncaught-exception handling. Process death is observed through ShadowProcess.wasKilled rather
 * than a real kill, and toasts are read through ShadowToast. Tests annotated with
 * RecordingApplication get a main service and crash messages; the rest run with the default
 * ExampleApplication.
 */
package com.lorrirex.common.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.provider.Settings;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.example.ExampleMessageService;
import com.lorrirex.common.mobile.MobileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseApplicationTest extends AppTestCase {

    /**
     * Creates a plain Activity so that whether the application finished it can be read from
     * isFinishing.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void onCreateSetsPermissionAndDeviceToken() {
        // Stores a fixed ANDROID_ID before onCreate, so the device id read afterwards comes from a
        // known setting.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.onCreate();

        assertEquals(Consts.PERMISSION_PHONE_BROADCAST, app.getBroadcastPermission());
        String token = DataManager.getInstance().getDeviceToken();
        assertNotNull(token);
        // The token stored by onCreate must equal what MobileUtil.getDeviceId returns for the same
        // application.
        assertEquals(MobileUtil.getDeviceId(app), token);
    }

    @Test
    public void activityRegistry() {
        Activity first = activity();
        Activity second = activity();
        // Adding null is accepted without error, and removing null returns false. After two adds
        // of first, one removal returns true and the next returns false, so first is no longer
        // registered.
        app.addActivity(null);
        app.addActivity(first);
        app.addActivity(first);
        app.addActivity(second);
        assertTrue(app.removeActivity(first));
        assertFalse(app.removeActivity(first));
        assertFalse(app.removeActivity(null));
        app.addActivity(first);

        app.setCurrentActivity(second);
        // Only the non-current activity finishes; the current one stays, and so does its slot.
        app.finishAllNonCurrentActivities();
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
        assertEquals(second, app.getCurrentActivity());

        // Finishing everything also finishes the current activity and clears the current slot to
        // null.
        app.finishAllActivities();
        assertTrue(second.isFinishing());
        assertNull(app.getCurrentActivity());
    }

    @Test
    @Config(application = RecordingApplication.class)
    public void exitRunsItsStepsAndLeavesTheKillToTheMainService() {
        RecordingApplication app = (RecordingApplication) this.app;
        Activity activity = activity();
        app.addActivity(activity);
        app.setCurrentActivity(activity);
        // Starting the main service through the shadow lets its later stop appear in
        // getNextStoppedService.
        app.startService(new Intent(app, RecordingApplication.MainService.class));

        app.exit("bye");

        assertTrue(activity.isFinishing());
        // The hook ran once with "bye" and saw no current activity, so exit clears the current
        // activity before calling onBeforeExit.
        assertEquals(Arrays.asList("onBeforeExit bye, current null"), app.steps);
        // Services stop in order: the message service first, then the main service.
        assertEquals(ExampleMessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(RecordingApplication.MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With a main service, exit does not kill the process itself;
        // mainServiceDestroyRunsHooksAndKills shows that destroying that service kills it.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitWithoutMainServiceKillsTheProcessAndKeepsAKeptMessageService() {
        // The keep flag stops exit from stopping the message service.
        ServiceConfig.getInstance(app).setKeepGcmService(true);

        app.exit(null);

        // No service is stopped at all: the message service is kept, and the default application
        // stops no main service.
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @Config(application = RecordingApplication.class)
    public void mainServiceDestroyRunsHooksAndKills() {
        RecordingApplication app = (RecordingApplication) this.app;

        // Creates and destroys the service directly, without calling exit.
        Robolectric.buildService(RecordingApplication.MainService.class).create().destroy();

        // The hooks run in this order; the name "onAfterDestory" is spelled as it is in the code.
        assertEquals(Arrays.asList("onBeforeDestroy", "onAfterDestory"), app.steps);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @Config(application = RecordingApplication.class)
    public void receiversAreRegisteredWithTheBroadcastPermission() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // One receiver is registered twice, once through the application and once through a
        // service, to cover both registration paths.
        app.registerReceiver(receiver, new IntentFilter("app"));
        Robolectric.buildService(RecordingApplication.MainService.class).create().get()
                .registerReceiver(receiver, new IntentFilter("service"));

        app.sendBroadcast(new Intent("app"), Consts.PERMISSION_PHONE_BROADCAST);
        app.sendBroadcast(new Intent("service"), Consts.PERMISSION_PHONE_BROADCAST);
        // Broadcasts are delivered on the main looper, so it must idle before received is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("app", "service"), received);
        int registered = 0;
        // Each of the two registrations must carry the phone broadcast permission.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) {
                assertEquals(Consts.PERMISSION_PHONE_BROADCAST, wrapper.broadcastPermission);
                registered++;
            }
        }
        assertEquals(2, registered);
    }

    /**
     * Throwing on a new thread sends the throwable to the default uncaught-exception handler
     * instead of failing the test thread. join waits until that handler has returned on that
     * thread. A throwable that is neither Error nor RuntimeException would fail the cast.
     */
    private static void crashOnAThread(Throwable throwable) throws InterruptedException {
        Thread thread = new Thread(() -> {
            if (throwable instanceof Error) {
                throw (Error) throwable;
            }
            throw (RuntimeException) throwable;
        });
        thread.start();
        thread.join();
    }

    @Test
    @Config(application = RecordingApplication.class)
    public void uncaughtExceptionShowsTheMessageThenExits() throws Exception {
        crashOnAThread(new IllegalStateException("crash"));

        // The toast appears within 1.5 s while the process is still alive, and the kill follows
        // within 5 s. waitFor idles the main looper so posted work can run.
        assertTrue(waitFor(1500, () -> "Sorry, the app stops.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(waitFor(5000, () -> ShadowProcess.wasKilled(Process.myPid())));
    }

    @Test
    @Config(application = RecordingApplication.class)
    public void outOfMemoryShowsItsOwnMessage() throws Exception {
        crashOnAThread(new OutOfMemoryError());

        // An OutOfMemoryError shows getOutOfMemoryMessage's text instead of the general crash
        // text.
        assertTrue(waitFor(1500, () -> "Out of memory.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void uncaughtExceptionWithoutMessageExitsAtOnce() throws Exception {
        crashOnAThread(new IllegalStateException("crash"));

        // With the default application the kill has already happened when join returns, and no
        // toast was shown.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ShadowToast.getLatestToast());
    }
}
