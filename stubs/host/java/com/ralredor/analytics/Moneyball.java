/*
 * Stand-in for the host app's analytics class, loaded by name in LivePlugin.startUp. It records
 * and prints each event it is handed.
 */
package com.ralredor.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Moneyball {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void onEvent(Context context, String name, Map<String, String> params) {
        String line = name + " " + params;
        events.add(line);
        System.out.println("[moneyball] " + line);
    }
}
