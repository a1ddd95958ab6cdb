/*
 * Test handler on the main looper that keeps a copy of each message it handles. It lists their
 * what codes in arrival order and counts the messages with a given code.
 */
package com.lorrirex.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** A handler on the main looper that keeps every message it gets. */
public class RecordingHandler extends Handler {
    /**
     * Filled on the main looper thread; tests read it after idling that looper.
     */
    public final List<Message> messages = new ArrayList<>();

    public RecordingHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // A copy is kept because the looper recycles the original Message once handleMessage
        // returns.
        Message copy = Message.obtain();
        copy.copyFrom(msg);
        messages.add(copy);
    }

    public List<Integer> whats() {
        List<Integer> whats = new ArrayList<>();
        for (Message message : messages) {
            whats.add(message.what);
        }
        return whats;
    }

    public int count(int what) {
        int count = 0;
        for (Message message : messages) {
            count += message.what == what ? 1 : 0;
        }
        return count;
    }
}
