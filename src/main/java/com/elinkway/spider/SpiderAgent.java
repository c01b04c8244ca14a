/*
 * Resolves stream links by scheme. crawl takes the text before "://", lowercases it and looks it
 * up in a static table of source classes. It then builds a new instance through the no-argument
 * constructor and returns what resolveUrl gives. startService stores the context that getContext
 * hands out and starts the local server, while stopService and stopPlay stop the server or its
 * playback. Every failure ends as an empty string rather than an exception.
 */
package com.elinkway.spider;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.stream.AhtvProxySource;
import app.stream.CetvStreamSource;
import app.stream.CrawlStreamSource;
import app.stream.CztvUrlResolver;
import app.stream.HabcStreamSource;
import app.stream.JjnStreamSource;
import app.stream.JzgbStreamSource;
import app.stream.LiaozhaiUrlResolver;
import app.stream.LocalServer;
import app.stream.Logger;
import app.stream.MstvStreamSource;
import app.stream.PandaStreamSource;
import app.stream.PlayJsonSource;
import app.stream.ProgramJsonSource;
import app.stream.QqStreamSource;
import app.stream.QztvUrlResolver;
import app.stream.SeeTvStreamSource;
import app.stream.SpiderUtil;
import app.stream.UrlParamResolver;
import app.stream.XwStreamSource;
import app.stream.YanbianStreamSource;

/**
 * The spider: keeps the context the plug-in's utilities read, runs the local proxy, and turns a
 * stream link into a play URL (or play JSON) through the source its scheme names.
 */
public class SpiderAgent {
    private static Context context;
    /**
     * Maps each scheme to a source class, and several schemes can share one class, such as http
     * and https, or zibo and qinhuangdao. A fresh instance is made on each call, so a source keeps
     * no state between links.
     */
    private static final Map<String, Class<? extends PlayJsonSource>> SOURCES = new HashMap<>();

    static {
        SOURCES.put("http", UrlParamResolver.class);
        SOURCES.put("https", UrlParamResolver.class);
        SOURCES.put("ahtv", AhtvProxySource.class);
        SOURCES.put("cetv", CetvStreamSource.class);
        SOURCES.put("crawl", CrawlStreamSource.class);
        SOURCES.put("cztv", CztvUrlResolver.class);
        SOURCES.put("habc", HabcStreamSource.class);
        SOURCES.put("jjn", JjnStreamSource.class);
        SOURCES.put("jzgb", JzgbStreamSource.class);
        SOURCES.put("zibo", LiaozhaiUrlResolver.class);
        SOURCES.put("qinhuangdao", LiaozhaiUrlResolver.class);
        SOURCES.put("mstv", MstvStreamSource.class);
        SOURCES.put("panda", PandaStreamSource.class);
        SOURCES.put("program", ProgramJsonSource.class);
        SOURCES.put("qq", QqStreamSource.class);
        SOURCES.put("qztv", QztvUrlResolver.class);
        SOURCES.put("seetv", SeeTvStreamSource.class);
        SOURCES.put("xw", XwStreamSource.class);
        SOURCES.put("yanbian", YanbianStreamSource.class);
    }

    public static void startService(Context ctx, Object options) {
        context = ctx;
        LocalServer.startServer();
    }

    public static void stopService() {
        LocalServer.stopServer();
    }

    public static Context getContext() {
        return context;
    }

    /** The play URL or play JSON for a link; "" for a link of no known form or a source failure. */
    public static String crawl(Context ctx, String link) {
        int i = SpiderUtil.isEmpty(link) ? -1 : link.indexOf("://");
        Class<? extends PlayJsonSource> source = i <= 0 ? null : SOURCES.get(link.substring(0, i).toLowerCase());
        if (source == null) {
            return "";
        }
        try {
            String result = source.getDeclaredConstructor().newInstance().resolveUrl(ctx, link);
            return result == null ? "" : result;
        } catch (Throwable t) {
            Logger.warn("SpiderAgent", "crawl " + link + ": " + t);
            return "";
        }
    }

    /** Stops what the spider runs for a link: the local proxy's streams. */
    public static void stopPlay(String link) {
        LocalServer.stopPlayback();
    }
}
