/*
 * Sends one GET to the device report endpoint from a TrackThread, with the uuid and the Wi-Fi and
 * Ethernet MAC addresses as query params. Only the response code is read. The started flag is not
 * set in this file.
 */
package app.stream;

import android.content.Context;

import java.net.URLEncoder;

/**
 * Reports this device (uuid and MAC addresses) to the report server, once per process.
 */
public class DeviceTracker {
    public static final String DEVICE_URL = "http://api.report-service.example/api/report/device";
    public static boolean started;

    public static class TrackThread extends Thread {
        public Context context;

        public TrackThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // Only the uuid is URL-encoded; the MAC values go in as returned. Any failure,
                // encoding or network, is logged and dropped.
                String url = DEVICE_URL + "?uuid=" + URLEncoder.encode(SpiderUtil.getUuid(context), "UTF-8")
                        + "&mac=" + SpiderUtil.getWlanMac(context) + "&eth=" + SpiderUtil.getEthMac();
                HttpRequest.get(url).execute();
            } catch (Throwable t) {
                Logger.error("DeviceTracker", String.valueOf(t));
            }
        }
    }
}
