/*
 * Stand-in for the statistics SDK behind EventTracker (loaded by name in ReportTask). It records
 * and prints each event it is handed.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events only go to the events list and stdout, where the Umeng SDK uploads them.
 */
public class MobclickAgent {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private static void record(String line) {
        events.add(line);
        System.out.println("[stats] " + line);
    }

    public static void onEvent(Context context, String id) {
        record(id);
    }

    public static void onEvent(Context context, String id, String label) {
        record(id + " " + label);
    }

    public static void onEvent(Context context, String id, Map<String, String> params) {
        record(id + " " + params);
    }

    public static void onEventValue(Context context, String id, Map<String, String> params, int value) {
        record(id + " " + value + " " + params);
    }
}
