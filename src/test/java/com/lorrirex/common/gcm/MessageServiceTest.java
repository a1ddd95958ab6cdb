/*
 * Runs the example message service end to end under Robolectric. Tests start it with a router
 * config intent, then check the stored config and the scheduled alarm, fire that alarm so the
 * processor pulls messages from a local router server, remove a processor, destroy the service,
 * and check the app's start-up launch. Each test reads its results from two pieces of state that
 * listen sets up: the shadow alarm manager, whose first scheduled alarm pull fires, and the list
 * of notify broadcasts the registered receiver collects. pull only works once startService has
 * scheduled at least one alarm.
 */
package com.lorrirex.common.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.app.ServiceConfig;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.example.ExampleMessageService;
import com.lorrirex.common.example.ExampleMessageService.ExampleMessageProcessor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageServiceTest extends AppTestCase {

    /**
     * Shadow of the app's alarm service, used to read back and fire the alarms the service
     * schedules.
     */
    private ShadowAlarmManager mAlarms;
    /**
     * Notify broadcasts in the order they arrive; pull removes the oldest, so each pull takes
     * exactly one.
     */
    private final List<Intent> mNotified = new ArrayList<>();

    @Before
    public void listen() {
        mAlarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Collects every broadcast with the notify action and stays registered for the rest of the
        // test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNotified.add(intent);
            }
        }, new IntentFilter(ExampleMessageService.NOTIFY_ACTION));
    }

    /**
     * Builds the start intent with the user id, the dynamic key, the loopback router address and
     * the given port, then creates the service and delivers the intent as start command 1. Passing
     * a port with nothing listening makes later pulls fail.
     */
    private ServiceController<ExampleMessageService> startService(int routerPort) {
        Intent intent = new Intent(app, ExampleMessageService.class);
        intent.putExtra(GCMConsts.KEY_CONFIG_USER_ID, "user-1");
        intent.putExtra(GCMConsts.KEY_CONFIG_DYNAMIC_KEY, DYNAMIC_KEY);
        intent.putExtra(GCMConsts.KEY_CONFIG_ROUTER_IP, "127.0.0.1");
        intent.putExtra(GCMConsts.KEY_CONFIG_ROUTER_PORT, routerPort);
        return Robolectric.buildService(ExampleMessageService.class, intent).create().startCommand(0, 1);
    }

    /** Fires the processor's alarm and waits for the notify broadcast. */
    private Intent pull() throws Exception {
        // Only the first scheduled alarm is fired; with the single example processor there is one
        // alarm, as the first test checks.
        PendingIntent operation = mAlarms.getScheduledAlarms().get(0).operation;
        operation.send();
        // The notify broadcast can arrive after send returns, so the list is polled for up to 10
        // seconds.
        assertTrue(waitFor(10000, () -> !mNotified.isEmpty()));
        return mNotified.remove(0);
    }

    @Test
    public void startStoresConfigAndSetsOneRepeatingAlarmPerProcessor() {
        startService(8080);

        ServiceConfig config = ServiceConfig.getInstance(app);
        assertEquals("user-1", config.getUserId());
        assertEquals(DYNAMIC_KEY, config.getDynamicKey());
        assertEquals("127.0.0.1", config.getRouterIP());
        assertEquals(8080, config.getRouterPort());
        assertEquals("user-1", DataManager.getInstance().getUserId());
        assertEquals(DYNAMIC_KEY, DataManager.getInstance().getDynamicKey());
        List<ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
        assertEquals(1, alarms.size());
        // One-minute repeat interval: 60 * 1000 = 60000 milliseconds.
        assertEquals(60 * 1000, alarms.get(0).interval);
        // The alarm's saved intent names the processor type it belongs to.
        assertEquals(ExampleMessageProcessor.TYPE,
                shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra(GCMConsts.KEY_PROCESSOR_TYPE));
    }

    @Test
    public void alarmPullsTheUsersMessagesFromTheRouter() throws Exception {
        startServer();
        server.queueMessage("user-1", "first");
        server.queueMessage("user-1", "second");
        // A message for a different user, which the pull must leave out.
        server.queueMessage("user-2", "other");
        startService(server.getPort());

        Intent result = pull();

        assertTrue(result.getBooleanExtra(GCMConsts.KEY_PROCESSOR_IS_SUCCESS, false));
        // Only user-1's two messages come back, in the order they were queued.
        assertEquals(Arrays.asList("first", "second"), result.getSerializableExtra(GCMConsts.KEY_PROCESSOR_RESULT));
    }

    @Test
    public void failedPullBroadcastsFalse() throws Exception {
        int freePort;
        // Binding to port 0 picks a free port; closing the socket straight away leaves nothing
        // listening there, so the pull cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        startService(freePort);
        Intent result = pull();
        assertFalse(result.getBooleanExtra(GCMConsts.KEY_PROCESSOR_IS_SUCCESS, true));
        // A connection failure carries no result object, unlike the error reply checked below.
        assertNull(result.getSerializableExtra(GCMConsts.KEY_PROCESSOR_RESULT));

        // The router can't read a body under another dynamic key: an error reply.
        startServer().setDynamicKey("fedcba9876543210");
        // The next pull goes to the port stored here, without restarting the service or
        // rescheduling its alarm.
        ServiceConfig.getInstance(app).setRouterPort(server.getPort());
        result = pull();
        assertFalse(result.getBooleanExtra(GCMConsts.KEY_PROCESSOR_IS_SUCCESS, true));
        // An error reply from the router comes back as a DataResult with error code -1.
        assertEquals("-1", ((DataResult) result.getSerializableExtra(GCMConsts.KEY_PROCESSOR_RESULT)).getErrorCode());
    }

    @Test
    public void removedProcessorLosesItsAlarmAndPullsNothing() throws Exception {
        ServiceController<ExampleMessageService> controller = startService(8080);
        // Kept before removal so the old pending intent can still be sent after its alarm is
        // cancelled.
        PendingIntent operation = mAlarms.getScheduledAlarms().get(0).operation;
        Intent remove = new Intent(app, ExampleMessageService.class);
        remove.putStringArrayListExtra(BaseMessageService.KEY_REMOVE_PROCESSOR_TYPE_LSIT,
                new ArrayList<>(Arrays.asList(ExampleMessageProcessor.TYPE)));

        // The same service instance gets a second start command, id 2, that carries only the
        // removal list.
        controller.withIntent(remove).startCommand(0, 2);

        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        operation.send();
        // Waits 2.5 seconds to show that no broadcast comes; waitFor returns false when the
        // condition never held.
        assertFalse(waitFor(2500, () -> !mNotified.isEmpty()));
    }

    @Test
    public void destroyClearsConfigAndAlarms() throws Exception {
        startService(8080).destroy();

        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        // The config is kept in the ServiceConfig shared preferences file, which destroy leaves
        // empty.
        assertTrue(app.getSharedPreferences("ServiceConfig", Context.MODE_PRIVATE).getAll().isEmpty());
        // Destroying the service also kills the app's own process, as recorded by Robolectric's
        // process shadow.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void appStartStartsTheServiceOnlyWithAStoredUserId() throws Exception {
        // With no stored user id, the app's onCreate starts no service.
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());

        ServiceConfig.getInstance(app).setUserId("user-1");
        // Calling onCreate again after storing a user id launches the example message service.
        app.onCreate();
        assertEquals(ExampleMessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
