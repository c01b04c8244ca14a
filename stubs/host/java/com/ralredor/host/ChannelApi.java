/*
 * Stand-in for the plug-in's own servers: the channel API (one channel's streams and time-shift
 * segments in the channel message format, for a correctly signed request), the context API (where
 * this device is, and the server's clock) and the report server. The channel server's lists are
 * plain files under sites/203.0.113.10/.
 */
package com.ralredor.host;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stream.ChannelProto;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class ChannelApi {
    public static final String API_HOST = "api.tvcdn.example";

    public static Response serve(String host, String path, Map<String, String> params, Map<String, String> headers) {
        try {
            if (API_HOST.equals(host) && "/api/channel/streams".equals(path)) {
                return streams(params);
            }
            if (API_HOST.equals(host) && "/api/context".equals(path)) {
                JSONObject context = new JSONObject(SiteServer.text(host + "/context.json"));
                context.put("time", System.currentTimeMillis() + context.optLong("clockOffset"));
                return SiteServer.ok("application/json", context.toString());
            }
            if ("api.report-service.example".equals(host) && "/api/report/device".equals(path)) {
                return SiteServer.ok("application/json", "{\"code\":0}");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** The channel's file sites/api.tvcdn.example/channels/<id>.json as a channel message. */
    private static Response streams(Map<String, String> params) throws Exception {
        String id = params.getOrDefault("channel_id", "");
        String signed = id + params.get("tm") + params.get("uuid") + params.get("region") + params.get("isp");
        if (!md5(signed).equals(params.get("sign"))) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "bad sign");
        }
        String text = SiteServer.text(API_HOST + "/channels/" + id + ".json");
        if (text == null) {
            return SiteServer.notFound();
        }
        JSONObject json = new JSONObject(text);
        // A channel file may ask for a slow answer, in ms, as a busy channel API gives.
        Thread.sleep(json.optLong("delay"));
        ChannelProto.Data data = new ChannelProto.Data();
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            data.items.add(ChannelProto.ChannelItem.DEFAULT_INSTANCE.toBuilder().setUrl(item.optString("url"))
                    .setId(item.optString("id")).setRate(item.optString("rate"))
                    .setDefinition(item.optString("definition")).build());
        }
        JSONArray segments = json.optJSONArray("segments");
        for (int i = 0; segments != null && i < segments.length(); i++) {
            JSONObject segment = segments.getJSONObject(i);
            data.segments.add(new ChannelProto.Segment(segment.optString("id"), segment.optString("link")));
        }
        data.count = data.items.size() + data.segments.size();
        return SiteServer.ok("application/x-protobuf", new ChannelProto.ChannelResponse(data).toByteArray());
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
