/*
 * Static helpers used by the player, the sources and the reports, for three jobs. They read device
 * and network facts from a Context, build HTTP requests and header sets for stream sites and the
 * channel API, and turn times and durations into the strings that report events carry. The isps
 * and regions lists are static and filled outside this class; getCarrier reads isps and falls back
 * to stored preferences. Most lookups catch every Throwable and return a neutral value ("none",
 * -1, null, ""), but loadChannelBytes does not.
 */
package app.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elinkway.spider.SpiderAgent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Network, package and report helpers shared by the player, the sources and the reports.
 */
public class NetworkUtils {
    public static final String CHANNEL_API = "http://api.tvcdn.example/api/channel/streams";
    /**
     * Pairs of id and name; null until filled, which getCarrier treats as having no list.
     */
    public static List<StreamPair> isps;
    public static List<StreamPair> regions;

    public static String getPkgName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /** The app's version code, -1 when it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            // A null context throws inside the try, so it also yields -1.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return -1;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            // A null context, or a cast that fails, throws inside the try and gives null, which
            // callers read as no network.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    /** "wifi", "ethernet", "mobile", or "none" without a connection. */
    public static String getNetworkType() {
        // The context comes from SpiderAgent; if it is null, the catch in activeNetwork turns the
        // result into "none".
        NetworkInfo info = activeNetwork(SpiderAgent.getContext());
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "wifi";
            case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
            // Every other connected type, such as VPN or Bluetooth, is reported as "mobile".
            default: return "mobile";
        }
    }

    /** The ISP's name from the report server's list by the stored isp_id, else the stored isp. */
    public static String getCarrier() {
        String ispId = SpiderUtil.getPref("isp_id");
        if (isps != null) {
            for (StreamPair pair : isps) {
                // The first pair whose id matches wins. With no match or no list, the stored isp
                // name is used, and "unknown" when that is empty too.
                if (pair.first.equals(ispId)) {
                    return pair.second;
                }
            }
        }
        String isp = SpiderUtil.getPref("isp");
        return SpiderUtil.isEmpty(isp) ? "unknown" : isp;
    }

    public static long getDefaultTimeout() {
        return 10000L;
    }

    /** The link to play for a channel's stream: the stream's URL, trimmed; "" for none. */
    public static String resolvePlayLink(String link, String channelId) {
        return SpiderUtil.isEmpty(link) ? "" : link.trim();
    }

    public static void reportChannel(String name, int startMode, String tag) {
        // The name is stored on Analytics.instance as well as sent in the event.
        Analytics.instance.channelName = name;
        Map<String, String> params = new HashMap<>();
        // String.valueOf records a null argument as the text "null" rather than dropping the key.
        params.put("name", String.valueOf(name));
        params.put("start_mode", String.valueOf(startMode));
        params.put("tag", String.valueOf(tag));
        EventTracker.onEvent("channel_info", params);
    }

    /** Hands the splash ad's k and p to the host, which shows it. */
    public static void showSplash(Context context, String k, String p) {
        // Null ad values reach the host as "".
        Bridge.callHost("showSplash", context, k == null ? "" : k, p == null ? "" : p);
    }

    /** The channel API's answer for one channel, signed; null unless it answered 200. */
    public static byte[] loadChannelBytes(Context context, String channelId) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("channel_id", channelId);
        // There is no try here, so an exception from signing or executing reaches the caller,
        // unlike in fetchStreams.
        HttpRequest request = HttpRequest.get(SpiderUtil.buildSignedUrl(context, CHANNEL_API, attrs));
        // Any status other than 200 yields null, and the body is then never read.
        return request.execute() == 200 ? request.bytes() : null;
    }

    /** The bytes at url, null when they cannot be had. */
    public static byte[] fetchStreams(Context context, String url) {
        try {
            HttpRequest request = HttpRequest.get(url);
            return request.execute() == 200 ? request.bytes() : null;
        } catch (Throwable t) {
            Logger.warn("NetworkUtils", "fetchStreams: " + t);
            return null;
        }
    }

    public static String userAgent() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
    }

    public static String mobileUserAgent() {
        return "Mozilla/5.0 (Linux; Android 8.0; MI 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Mobile Safari/537.36";
    }

    public static Map<String, String> defaultHeaders() {
        // Each call builds a new map, so callers can change the headers without affecting anyone
        // else. drmHeaders and ajaxHeaders build on it and differ only in X-Requested-With.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent());
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9");
        return headers;
    }

    public static Map<String, String> drmHeaders() {
        Map<String, String> headers = defaultHeaders();
        headers.put("X-Requested-With", "ShockwaveFlash/30.0.0.134");
        return headers;
    }

    public static Map<String, String> ajaxHeaders() {
        Map<String, String> headers = defaultHeaders();
        headers.put("X-Requested-With", "XMLHttpRequest");
        return headers;
    }

    /**
     * Whether the local time of day lies in [start, end), both "HH:mm" or "HH:mm:ss"; a range
     * whose end is before its start runs past midnight.
     */
    public static boolean isInTimeRange(String start, String end) {
        try {
            LocalTime now = LocalTime.now();
            LocalTime from = LocalTime.parse(start);
            LocalTime to = LocalTime.parse(end);
            // Take 22:00 to 06:00, which wraps past midnight. At 23:00 afterStart is true, so the
            // time is in range; at 07:00 neither test holds, so it is out. When start equals end,
            // the range is empty.
            boolean afterStart = !now.isBefore(from);
            boolean beforeEnd = now.isBefore(to);
            return to.isBefore(from) ? afterStart || beforeEnd : afterStart && beforeEnd;
        } catch (Throwable t) {
            return false;
        }
    }

    /** MD5 of the UTF-8 bytes, as lowercase hex. */
    public static String digest(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null s throws inside the try and gives "".
            return SpiderUtil.bytesToHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            return "";
        }
    }

    public static boolean isValidId(String id) {
        return !SpiderUtil.isEmpty(id);
    }

    /** Play time from start to end in ms; 0 when playback never started or the end is missing. */
    public static long getPlayDuration(long start, long end) {
        // A start of 1000 and an end of 4500 give 3500; an end of 900, or a start of 0, gives 0.
        return start <= 0 || end <= start ? 0 : end - start;
    }

    /** Buffering as a percentage of play time, two decimals. */
    public static String getBufferRate(long buffer, long play) {
        // 1500 ms of buffering over 60000 ms of play gives "2.50"; Locale.US keeps the decimal
        // point a dot.
        return play <= 0 ? "0" : String.format(Locale.US, "%.2f", buffer * 100.0 / play);
    }

    /** A time in ms as seconds, one decimal. */
    public static String formatSeconds(long ms) {
        return String.format(Locale.US, "%.1f", ms / 1000.0);
    }

    /** A time in ms as its ten-second band, e.g. 34500 gives "30-40". */
    public static String formatIntervalSeconds(long ms) {
        // Integer division drops the remainder before scaling, so 9999 gives "0-10" and 10000
        // gives "10-20".
        long band = ms / 10000 * 10;
        return band + "-" + (band + 10);
    }

    /** A timestamp's half hour of the day (one of 48), e.g. 14:47 gives "14:30". */
    public static String formatHours(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // The device's default time zone decides the hour. Seconds are left as they are, but the
        // pattern never prints them.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
        return new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
    }
}
