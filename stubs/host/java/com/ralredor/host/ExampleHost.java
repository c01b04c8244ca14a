/*
 * The example host: does what the host app does, and no more. It starts the site stand-in, starts
 * the plug-in with HostPlayer as its host class, hands it the track params given with
 * -Dtrack=key=value,..., plays the channel given with -Dchannel=ID (or its time-shift with
 * -Dshift=SECONDS_AGO), runs Android's main looper until the host was handed a video path (its
 * player then reports onPrepared) or told there are no streams, then makes the facade calls given
 * with -Dthen=method[:arg[:arg]],... the same way. Every host callback prints one line.
 */
package com.ralredor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralredor.plugin.LivePlugin;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        SiteServer.startAll();
        Application app = RuntimeEnvironment.getApplication();
        LivePlugin.setDebug(Boolean.getBoolean("debug"));
        LivePlugin.startUp(app, HostPlayer.class.getName());
        String channel = System.getProperty("channel", "cctv1");
        String shift = System.getProperty("shift");
        Map<String, String> track = new HashMap<>();
        for (String pair : System.getProperty("track", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                track.put(kv[0], kv[1]);
            }
        }
        LivePlugin.setTrackParams(track);
        if (shift == null) {
            LivePlugin.playChannel(channel);
        } else {
            LivePlugin.playTimeShiftChannel(channel, System.currentTimeMillis() - Long.parseLong(shift) * 1000);
        }
        runUntilPlayed();
        for (String call : System.getProperty("then", "").split(",")) {
            if (call.isEmpty()) {
                continue;
            }
            String[] parts = call.split(":", 2);
            Object result = parts.length == 1 ? LivePlugin.class.getMethod(parts[0]).invoke(null) : invoke(parts[0], parts[1]);
            System.out.println("[example] " + call + " -> " + result);
            runUntilPlayed();
        }
        LivePlugin.stopPlay();
        LivePlugin.shutDown();
    }

    private static Object invoke(String name, String arg) throws Exception {
        for (Method m : LivePlugin.class.getMethods()) {
            String[] args = arg.split(":", m.getParameterCount());
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    values[i] = type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i])
                            : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until a new video path or a no-streams call reaches the host. */
    private static void runUntilPlayed() throws InterruptedException {
        int seen = HostPlayer.calls.size();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (String call : HostPlayer.calls.subList(seen, HostPlayer.calls.size())) {
                if (call.startsWith("setVideoPath")) {
                    // The host's player has the stream ready.
                    LivePlugin.onPrepared();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                if (call.startsWith("no")) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        System.out.println("[example] nothing played");
    }
}
