/*
 * ExampleApplication subclass that supplies a main service class and both crash texts. In steps it
 * records, in call order, the exit hook's argument with the current activity and the main
 * service's two destroy hooks.
 */
package com.lorrirex.common.app;

import android.content.Intent;
import android.os.IBinder;

import com.lorrirex.common.example.ExampleApplication;

import java.util.ArrayList;
import java.util.List;

/** ExampleApplication with a main service and crash messages, recording the hooks it runs. */
public class RecordingApplication extends ExampleApplication {

    /**
     * Steps run on the main thread in these tests, so a plain list is used.
     */
    public final List<String> steps = new ArrayList<>();

    @Override
    public Class<? extends BaseMainService> getMainServiceClass() {
        return MainService.class;
    }

    @Override
    protected String getUncaughtMessage() {
        return "Sorry, the app stops.";
    }

    @Override
    protected String getOutOfMemoryMessage() {
        return "Out of memory.";
    }

    @Override
    protected <T> void onBeforeExit(T parameter) {
        // Recording the current activity shows whether exit cleared it before calling this hook.
        steps.add("onBeforeExit " + parameter + ", current " + getCurrentActivity());
    }

    /**
     * A static nested class, so the service can be instantiated on its own; it reaches steps
     * through getApplication.
     */
    public static class MainService extends BaseMainService {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onBeforeDestroy() {
            ((RecordingApplication) getApplication()).steps.add("onBeforeDestroy");
        }

        @Override
        public void onAfterDestory() {
            ((RecordingApplication) getApplication()).steps.add("onAfterDestory");
        }
    }
}
