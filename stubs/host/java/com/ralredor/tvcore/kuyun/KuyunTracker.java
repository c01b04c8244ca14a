/*
 * Stand-in for the host app's viewing tracker, loaded by name in LivePlugin.startUp for the host
 * builds that carry it. It records and prints what it is told.
 */
package com.ralredor.tvcore.kuyun;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KuyunTracker {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static void record(String line) {
        calls.add(line);
        System.out.println("[kuyun] " + line);
    }

    public static void init(Context context) {
        record("init");
    }

    public static void leaveLiveTV() {
        record("leaveLiveTV");
    }

    public static void shutDown() {
        record("shutDown");
    }
}
