package com.velrotor.amapuni.map;

import android.os.Looper;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A JS callback that records every payload, and waits for them on the main looper.
 */
public class Recorder implements UniJSCallback {

    public final List<Object> values = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        values.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        values.add(data);
    }

    /**
     * Runs the main looper, with time for background threads, until count payloads arrived
     * (at most 10 s); answers the payloads.
     */
    public List<Object> await(int count) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms, so delayed posts run, then sleeps
        // 50 ms of real time for background threads.
        for (int round = 0; round < 200 && values.size() < count; round++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // This is the live list, not a copy, and it may hold more than count entries.
        return values;
    }
}
