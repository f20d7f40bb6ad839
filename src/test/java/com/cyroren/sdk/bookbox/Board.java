package com.cyroren.sdk.bookbox;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Starts the lock board stand-in (stubs/lockboard.py) and records what reaches the program from
 * it, as a BookBoxListener and as a uni-app callback.
 */
public class Board implements BookBoxListener, UniJSCallback {
    public final Process process;
    public final String port;
    /** The stand-in's line for each frame it received. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    public final List<Object> events = new ArrayList<>();

    public Board() throws IOException {
        process = new ProcessBuilder("python3", "stubs/lockboard.py").start();
        port = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        Thread log = new Thread(() -> {
            try {
                for (String line; (line = err.readLine()) != null; ) frames.add(line);
            } catch (IOException ignored) {
            }
        });
        log.setDaemon(true);
        log.start();
    }

    @Override
    public void onLockStatus(int index, boolean isOpen) {
        events.add(index + (isOpen ? " open" : " closed"));
    }

    @Override
    public void onBoardData(String version) {
        events.add(version);
    }

    @Override
    public void invoke(Object data) {
        events.add(data);
    }

    /** Idles the main Looper, as the app's UI thread would, until events holds count or 5 s pass. */
    public void await(int count) {
        idleUntil(() -> events.size() >= count);
    }

    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
