/*
 * Stand-in for the host app's player class, whose name the host passes to LivePlugin.startUp. The
 * plug-in calls its static methods by reflection; each prints one line with what it was handed
 * and keeps it in calls for a caller to read.
 */
package com.ralredor.host;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostPlayer {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile String videoPath;
    public static volatile Map<String, String> videoHeaders;
    public static volatile Map<String, String> defaultStreamsExtras;

    private static void record(String line) {
        calls.add(line);
        System.out.println("[host] " + line);
    }

    public static void initSce(Context context) {
        record("initSce " + context.getPackageName());
    }

    public static void setVideoPath(String path, Map<String, String> headers) {
        videoPath = path;
        videoHeaders = headers;
        record("setVideoPath " + path + " " + headers);
    }

    public static void onPlayDefaultStreams(Map<String, String> extras) {
        defaultStreamsExtras = extras;
        record("onPlayDefaultStreams " + extras);
    }

    public static void onPlay() {
        record("onPlay");
    }

    public static void stopPlayback() {
        record("stopPlayback");
    }

    public static void seekTo(int ms) {
        record("seekTo " + ms);
    }

    public static void useHardPlayer() {
        record("useHardPlayer");
    }

    public static void setDecoder(int mode) {
        record("setDecoder " + mode);
    }

    public static void resetDecoder() {
        record("resetDecoder");
    }

    public static void onDecoderToggle() {
        record("onDecoderToggle");
    }

    public static void onBufferStart() {
        record("onBufferStart");
    }

    public static void onBufferEnd() {
        record("onBufferEnd");
    }

    public static void noStreams() {
        record("noStreams");
    }

    public static void noSegments() {
        record("noSegments");
    }

    public static void showSplash(Context context, String k, String p) {
        record("showSplash " + k + " " + p);
    }
}
