/*
 * Stand-in for the TV stations' sites that the stream sources in app.stream read: what each site
 * computes from the request (a time, an id in a path or query). Plain files are in sites/<host>/:
 * the playlists and segments, and the answers keyed by an id under a folder named by the page.
 */
package com.ralredor.host;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class StationSites {
    /** The stream host of each site that runs the m2o player pages (keep_alive, program_xml). */
    private static final Map<String, String> M2O = Map.of("www.0515yc.cn", "live.0515yc.cn", "v.mstv.cc", "live.mstv.cc");
    /** The stream host and the known channel ids of each site with the ipad player page. */
    private static final Map<String, String> PLAYER_PAGE = Map.of("www.liaozhai.tv", "live.liaozhai.tv 1 2",
            "www.qhdcm.com", "live.qhdcm.com 3 5");
    /** The stream name of each news channel id on the ajax program page. */
    private static final Map<String, String> XW = Map.of("40", "xwzh", "38", "ggpd");
    /** The streams the live info API knows, by the id its cnlid parameter carries. */
    private static final List<String> LIVE_INFO = List.of("100001", "100002");

    /** The computed answer for a station site's request, or null to answer from the files. */
    public static Response serve(String host, String path, Map<String, String> params, Map<String, String> headers) {
        String id = params.getOrDefault("id", "");
        if (M2O.containsKey(host) && path.equals("/m2o/player/keep_alive.php")) {
            return xml("<keep_alive id=\"" + id + "\" current=\"" + System.currentTimeMillis() / 1000 + "\"/>");
        }
        if (M2O.containsKey(host) && path.equals("/m2o/player/program_xml.php")) {
            return programXml(M2O.get(host), id, Long.parseLong(params.getOrDefault("time", "0")));
        }
        if (path.equals("/m2o/player/drm.php")) {
            // the stream address with an access token that runs out two hours after the request
            if (!params.getOrDefault("refererurl", "").equals(headers.get("referer"))) {
                return status(Response.Status.FORBIDDEN, null);
            }
            long time = Long.parseLong(params.getOrDefault("time", "0"));
            return SiteServer.ok(NanoHTTPD.MIME_PLAINTEXT, params.get("url") + "?_upt=" + (time / 1000 + 7200));
        }
        if (host.equals("v.ahtv.cn") && path.equals("/m2o/m3u8.php")) {
            String url = params.getOrDefault("url", "");
            if (!"http://v.ahtv.cn/live/".equals(headers.get("referer"))) {
                return status(Response.Status.FORBIDDEN, null);
            }
            if (!url.startsWith("http://live.ahtv.cn/") || SiteServer.file(url.substring(7)) == null) {
                return status(Response.Status.NOT_FOUND, null);
            }
            return status(Response.Status.FOUND, url);
        }
        if (host.equals("mobile.jzgbdst.cn") && path.equals("/share/program.php")) {
            return keyed(host + "/share/program/" + params.get("channel_id") + ".json", "[]");
        }
        if (host.equals("livenewsapi.i2863.com") && path.equals("/media/details")) {
            return keyed(host + "/media/details/" + params.get("proId") + ".json",
                    "{\"code\":404,\"msg\":\"program not found\",\"data\":null}");
        }
        if (PLAYER_PAGE.containsKey(host) && path.equals("/soms4/web/jwzt/player/live_ipad_player.jsp")) {
            String channelId = params.getOrDefault("channelId", "");
            String[] site = PLAYER_PAGE.get(host).split(" ");
            boolean known = List.of(site).subList(1, site.length).contains(channelId);
            String src = known ? "http://" + site[0] + "/channel" + channelId + "/index.m3u8" : "";
            return SiteServer.ok(NanoHTTPD.MIME_HTML, "<html><body>\n<video id=\"live\" controls></video>\n"
                    + "<a href=\"#\" onclick=\"live.src='" + src + "'\">play</a>\n</body></html>\n");
        }
        if (host.equals("newweb.cznbtv.com") && path.equals("/index.php")) {
            return xwPrograms(XW.get(id));
        }
        if (params.containsKey("cnlid")) {
            String cnlid = params.get("cnlid");
            return SiteServer.ok("application/json", LIVE_INFO.contains(cnlid)
                    ? "{\"iretcode\":0,\"playurl\":\"http://zb.live.example/live/" + cnlid + ".m3u8\"}"
                    : "{\"iretcode\":10001,\"msg\":\"no such stream\"}");
        }
        return null;
    }

    /** The channel's programs of the last, this and the next hour; "now" is the time asked about. */
    private static Response programXml(String streamHost, String id, long time) {
        StringBuilder xml = new StringBuilder("<program id=\"" + id + "\">\n");
        if (SiteServer.file(streamHost + "/" + id + "/index.m3u8") != null) {
            for (int hour = -1; hour <= 1; hour++) {
                long start = time + hour * 3600L;
                String url = "http://" + streamHost + "/" + id + "/index.m3u8?" + (hour < 0 ? "start=" + start : "time=" + time);
                xml.append("<item start=\"").append(start).append("\" duration=\"3600\" url=\"").append(url)
                        .append("\" display=\"1\" now_play=\"").append(hour == 0 ? 1 : 0).append("\"/>\n");
            }
        }
        return xml(xml.append("</program>").toString());
    }

    /** The day's programs around now of a channel: the last one (replay), the one on now and the next. */
    private static Response xwPrograms(String stream) {
        StringBuilder json = new StringBuilder("{\"status\":").append(stream == null ? 0 : 1).append(",\"data\":[");
        LocalTime now = LocalTime.now();
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        for (int hour = -1; stream != null && hour <= 1; hour++) {
            String from = now.plusMinutes(hour * 60L - 30).format(hhmm);
            String url = "rtmp://live.cznbtv.com/live/" + stream + ",http://live.cznbtv.com/live/" + stream + "/index.m3u8"
                    + (hour < 0 ? "?start=" + from.replace(":", "") : "");
            json.append(hour > -1 ? "," : "").append("{\"title\":\"program ").append(hour + 2)
                    .append("\",\"startTime\":\"").append(from).append("\",\"endTime\":\"")
                    .append(now.plusMinutes(hour * 60L + 30).format(hhmm))
                    .append("\",\"videoList\":[{\"playUrl\":\"").append(url).append("\"}]}");
        }
        return SiteServer.ok("application/json", json.append("]}").toString());
    }

    /** The data file for the id a request names, or the site's answer for an id it does not know. */
    private static Response keyed(String file, String unknown) {
        String text = SiteServer.text(file);
        return SiteServer.ok("application/json", text == null ? unknown : text);
    }

    private static Response xml(String body) {
        return SiteServer.ok("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n");
    }

    private static Response status(Response.Status status, String location) {
        Response response = NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, "");
        if (location != null) {
            response.addHeader("Location", location);
        }
        return response;
    }
}
