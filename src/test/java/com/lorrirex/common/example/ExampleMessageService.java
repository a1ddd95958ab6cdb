/*
 * Registers one processor with BaseMessageService. The processor describes a recurring request:
 * first run one minute from now, then every 60 000 ms. Each run sends a RouterDataParam with fixed
 * server and function codes and names NOTIFY_ACTION as the action to notify with.
 */
package com.lorrirex.common.example;

import android.content.Context;

import com.lorrirex.common.data.DataParam;
import com.lorrirex.common.data.RouterDataParam;
import com.lorrirex.common.gcm.BaseMessageProcessor;
import com.lorrirex.common.gcm.BaseMessageService;

import java.util.Collections;
import java.util.List;

/**
 * The example app's message service: one processor that pulls the user's messages every minute.
 */
public class ExampleMessageService extends BaseMessageService {

    public static final String NOTIFY_ACTION = "com.lorrirex.example.action.NEW_MESSAGES";

    @Override
    protected List<BaseMessageProcessor> getMessageProcessorList() {
        // Collections.singletonList gives an immutable one-element list.
        return Collections.<BaseMessageProcessor>singletonList(new ExampleMessageProcessor(this));
    }

    public static class ExampleMessageProcessor extends BaseMessageProcessor {

        public static final String TYPE = "Messages";

        public ExampleMessageProcessor(Context context) {
            super(context);
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public long getTriggerAtMillis() {
            // An absolute wall-clock time: the current time plus 60 000 ms.
            return System.currentTimeMillis() + 60 * 1000;
        }

        @Override
        public long getIntervalMillis() {
            return 60 * 1000;
        }

        @Override
        public DataParam getRequestData() {
            RouterDataParam param = new RouterDataParam();
            param.setServerCode("1001");
            // The function code begins with the server code set above.
            param.setFounctionCode("10010001");
            return param;
        }

        @Override
        public String getNotifyAction() {
            return NOTIFY_ACTION;
        }
    }
}
