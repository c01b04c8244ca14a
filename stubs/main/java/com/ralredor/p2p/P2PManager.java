/*
 * Stand-in for the P2P engine that the host app ships (com.ralredor.p2p). The real engine is not
 * available here; this one only records which link it was told to stop.
 */
package com.ralredor.p2p;

import java.util.ArrayList;
import java.util.List;

public class P2PManager {
    private static final P2PManager INSTANCE = new P2PManager();
    public final List<String> stopped = new ArrayList<>();

    public static P2PManager getInstance() {
        return INSTANCE;
    }

    public void stopPlay(String link) {
        stopped.add(link);
        System.out.println("[p2p] stopPlay " + link);
    }
}
