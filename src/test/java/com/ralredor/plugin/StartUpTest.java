package com.ralredor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralredor.host.HostPlayer;

import org.junit.Test;

public class StartUpTest extends PluginFixture {
    @Test
    public void startUpCallsTheHostAndGetDnsArrayAnswersAFreshList() {
        assertNotNull(LivePlugin.playController);
        assertEquals("initSce org.robolectric.default", HostPlayer.calls.get(0));
        String[] dns = LivePlugin.getDNSArray();
        assertArrayEquals(new String[]{"180.76.76.76:80", "119.29.29.29:80", "182.254.116.116:80", "8.8.8.8:53"}, dns);
        dns[0] = "changed";
        assertEquals("180.76.76.76:80", LivePlugin.getDNSArray()[0]);
    }
}
