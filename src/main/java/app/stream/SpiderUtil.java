/*
 * Static helpers for stream sources: access to the "spider_prefs" shared preferences through the
 * agent's global context, device identifiers (eth0 and wlan0 MACs, a cached UUID),
 * server-corrected time, URL signing, reflection, hashing and small string and URL checks. Most
 * preference helpers return "", 0, false or local time when no context is available.
 * buildSignedUrl ties several together, reading the region and isp prefs, the server time and the
 * UUID, and signing them with signParams. cachedUuid is process-wide state kept after the first
 * non-empty lookup.
 */
package app.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.elinkway.spider.SpiderAgent;

import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpiderUtil {
    /**
     * Millisecond offset stored under diff_server_time, added to local time by getServerTime; 0
     * when unset or without a context.
     */
    public static long getServerTimeDiff() {
        Context context = SpiderAgent.getContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
            return sp.getLong("diff_server_time", 0L);
        }
        return 0;
    }

    public static String getEthMac() {
        String ethMac = null;
        // 读取网卡的文件信息
        File file = new File("/sys/class/net/eth0/address");
        ethMac = FileUtil.read(file);
        // The interface hardware address is tried only when the sysfs read is blank; the result is
        // lowercased without colons, e.g. "00:1A:2B:3C:4D:5E" gives "001a2b3c4d5e", or "" if
        // neither source has a value.
        if (isEmpty(ethMac)) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
                if (networkInterface != null) {
                    byte[] addr = networkInterface.getHardwareAddress();
                    if (addr != null) {
                        ethMac = bytesToHex(addr);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Logger.debug("NetworkUtil", "getEthMac:" + ethMac);
        ethMac = isEmpty(ethMac) ? "" : ethMac.replaceAll(":", "").toLowerCase();
        return ethMac;
    }

    public static long getServerTime() {
        Context context = SpiderAgent.getContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
            // Result is in milliseconds; buildSignedUrl divides it by 1000 to get seconds.
            return sp.contains("diff_server_time") ? System.currentTimeMillis() + getServerTimeDiff() : System.currentTimeMillis();
        }
        return System.currentTimeMillis();
    }

    /**
     * Once non-empty it is returned with no further lookups for the rest of the process; being
     * public, other code can also set it.
     */
    public static String cachedUuid;

    /**
     * Lookup order: in-memory cache, the host's "uuid" param, risk_uuid in risk_user_info, then
     * rui/uuid.data on external storage. A null context throws only when the first two are empty.
     */
    public static String getUuid(Context context) {
        if (isEmpty(cachedUuid)) {
            cachedUuid = Bridge.getValue("uuid");
            if (isEmpty(cachedUuid)) {
                if (context == null) {
                    throw new IllegalArgumentException();
                }
                SharedPreferences sharedPref = null;
                String sharedPrefName = "risk_user_info";
                if (isEmpty(sharedPrefName)) {
                    sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                } else {
                    sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = sharedPref.edit();
                cachedUuid = sharedPref.getString("risk_uuid", "");
                if (isEmpty(cachedUuid)) {
                    File uuidDataFile = null;
                    try {
                        // Any failure while locating the directory leaves uuidDataFile null before
                        // it reaches FileUtil.read.
                        File rootDir = Environment.getExternalStorageDirectory();
                        if (rootDir != null) {
                            File efDir = new File(rootDir.getAbsolutePath(), "rui");
                            if (!efDir.exists()) {
                                efDir.mkdirs();
                                efDir.setWritable(true);
                                efDir.setReadable(true);
                                efDir.setExecutable(true);
                            }
                            uuidDataFile = new File(efDir, "uuid.data");
                        }
                    } catch (Throwable e) {
                        uuidDataFile = null;
                        e.printStackTrace();
                    }
                    cachedUuid = FileUtil.read(uuidDataFile);
                }
            }
        }
        // Never returns null: a blank result becomes "".
        return isEmpty(cachedUuid) ? "" : cachedUuid;
    }

    public static String getWlanMac(Context context) {
        String wlanMac = null;
        // MAC source depends on API level: below 23 the WifiManager connection info, exactly 23
        // the sysfs file read through cat, above 23 the wlan0 network interface; each branch turns
        // errors into "".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (context != null) {
                try {
                    wlanMac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                } catch (Throwable e) {
                    e.printStackTrace();
                    wlanMac = "";
                }
            } else {
                wlanMac = "";
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                LineNumberReader reader = new LineNumberReader(inputStreamReader);
                wlanMac = reader.readLine();
                reader.close();
                process.destroy();
                wlanMac = !isEmpty(wlanMac) ? wlanMac.trim() : wlanMac;
            } catch (Throwable e) {
                e.printStackTrace();
                wlanMac = "";
            }
        } else {
            try {
                wlanMac = "";
                // Stops at the first wlan0 with a non-null hardware address; if none is found the
                // value stays "".
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (intf.getName().equalsIgnoreCase("wlan0")) {
                        byte[] mac = intf.getHardwareAddress();
                        if (mac != null) {
                            wlanMac = bytesToHex(mac);
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                wlanMac = "";
            }
        }
        Logger.debug("NetworkUtil", "getWlanMac:" + wlanMac);
        wlanMac = isEmpty(wlanMac) ? "" : wlanMac.replaceAll(":", "").toLowerCase();
        return wlanMac;
    }

    public static String buildSignedUrl(Context context, String url, Map<String, String> attrs) {
        // Without attributes nothing is built and "" is returned instead of a signed URL.
        if (attrs == null || attrs.isEmpty()) {
            return "";
        }
        String channelId = "";
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e != null && !isEmpty(e.getKey())) {
                // channelId takes the value of the channel_id key; entries with a null or blank
                // key are left out of both channelId and the query.
                channelId = "channel_id".equals(e.getKey()) ? e.getValue() : channelId;
                builder.append("&").append(e.getKey()).append("=").append(e.getValue());
            }
        }
        String region = getPref("region_id");
        String isp = getPref("isp");
        long tm = getServerTime() / 1000;
        String uuid = getUuid(context);
        String sign = signParams(channelId, isp, region, uuid, tm);
        String signedUrl = new StringBuilder(url).append(url.contains("?") ? "&" : "?")
                .append("region=").append(region)
                .append("&isp=").append(isp)
                .append("&tm=").append(tm)
                .append("&uuid=").append(uuid)
                .append("&sign=").append(sign).toString();
        return signedUrl + builder + "&extra=pointless";

    }

    /**
     * Logs and returns null for a null class or a blank name; otherwise getMethod finds only
     * public methods, with parameter types taken from the runtime argument values.
     */
    public static Object invokeMethod(Object obj, Class clazz, String methodName, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (clazz == null) {
            Logger.info("ReflectUtil", "Class parameter cannot be empty.");
            return null;
        }
        if (isEmpty(methodName)) {
            Logger.info("ReflectUtil", "Method name cannot be empty.");
            return null;
        }
        Class[] argTypeList = null;
        if (args != null) {
            argTypeList = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                // Wrappers map to primitives, so a method declared with int matches an Integer
                // argument but one declared with Integer is not found; Context, Map and List
                // values map to those types, anything else to its exact class, and a null element
                // throws NullPointerException.
                Object value = args[i];
                // convert [java.lang.Boolean] to [boolean.class]
                argTypeList[i] = value instanceof Context ? Context.class : value instanceof Boolean ? boolean.class : value instanceof Byte ? byte.class : value instanceof Short ? short.class : value instanceof Integer ? int.class : value instanceof Long ? long.class : value instanceof Float ? float.class : value instanceof Double ? double.class : value instanceof Character ? char.class : value instanceof Map ? Map.class : value instanceof List ? List.class : value.getClass();
            }
        }
        Method method = clazz.getMethod(methodName, argTypeList);
        return method.invoke(obj, args);
    }

    public static String sha1Hex(String origin) {
        try {
            // Hashes the default-charset bytes into 40 lowercase hex characters; any failure,
            // including a null input, returns "".
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(origin.getBytes());
            return bytesToHex(md.digest());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String regexGroup(String origin, String regex, int index) {
        // Only the first match counts; no match gives null, and an index above the group count
        // throws.
        Matcher matcher = Pattern.compile(regex).matcher(origin);
        if (matcher.find()) {
            return matcher.group(index);
        }
        return null;
    }

    public static String signParams(String channel_id, String isp, String region, String uuid, long tm) {
        // Fields are joined with no separators in the order channel_id, tm, uuid, region, isp,
        // e.g. "c1", 123, "u", "r", "i" give "c1123uri".
        StringBuilder builder = new StringBuilder();
        builder.append(channel_id);
        builder.append(tm);
        builder.append(uuid);
        builder.append(region);
        builder.append(isp);
        String rawData = builder.toString();
        return NetworkUtils.digest(rawData) + "&ver=1.0.8";
    }

    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            // Masking with 0xFF keeps negative bytes from widening to ffffffxx; one-digit values
            // are zero-padded, so 0x0A gives "0a" and -1 gives "ff".
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                builder.append('0');
            }
            builder.append(s);
        }
        return builder.toString();
    }

    public static void putPref(String key, String val) {
        Context context = SpiderAgent.getContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
            // apply() writes asynchronously; without a context the call silently does nothing.
            sp.edit().putString(key, val).apply();
        }
    }

    public static String getPref(String key) {
        Context context = SpiderAgent.getContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
            // Both a missing key and a missing context give "".
            return sp.getString(key, "");
        }
        return "";
    }

    public static String getIp() {
        return getPref("ip");
    }

    public static boolean hasPref(String key) {
        Context context = SpiderAgent.getContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
            return sp.contains(key);
        }
        return false;
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty, e.g. "  " returns true.
        return s == null || s.trim().length() == 0;
    }

    public static String getRemote() {
        return getPref("remote");
    }

    public static boolean isNotValidUrl(String url) {
        if (!isEmpty(url)) {
            Uri dest = Uri.parse(url);
            if (dest != null) {
                String scheme = dest.getScheme();
                String host = dest.getAuthority();
                return isEmpty(scheme) || isEmpty(host);
            }
        }
        return true;
    }

    public static boolean isGslbHost(String url) {
        if (!isEmpty(url)) {
            return url.contains("gslb.tvcdn.example");
        }
        return false;
    }

    public static boolean isP2pTb(String streamUrl) {
        if (!isEmpty(streamUrl)) {
            // The prefix check is case-sensitive.
            return streamUrl.startsWith("p2p://tb_");
        }
        return false;
    }

    public static boolean isM3u8Content(String content) {
        if (!SpiderUtil.isEmpty(content)) {
            // The content must begin exactly with #EXTM3U, so leading whitespace makes this false
            // even though isEmpty trims.
            return content.startsWith("#EXTM3U");
        }

        return false;
    }
}
