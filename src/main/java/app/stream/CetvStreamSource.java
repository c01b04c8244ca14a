/*
 * Turns a link into an HLS URL on a fixed host and returns it wrapped with Referer, Origin and
 * User-Agent headers by buildPlayJsonWithHeaders. A lookup table turns the stream id into the
 * numeric id that goes into the Referer query.
 */
package app.stream;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CetvStreamSource extends PlayJsonSource {
    public HashMap headers = new HashMap();
    public String channelId;
    public Map<String, String> channelIds = new HashMap<String, String>();
    public String urlFormat = "http://liveh.centv.cn/live/%s.m3u8";

    @Override
    public String resolveUrl(Context context, String link) {
        channelId = link;
        String url = "xxx";
        try {
            channelIds.put("cetv1", "303");
            channelIds.put("cetv2", "305");
            channelIds.put("cetv3", "306");
            channelIds.put("cetv4", "307");
            // Example: if the id is "cetv1", the URL gets "cetv1" in place of %s and the Referer
            // gets id 303. An id missing from the table makes channelIds.get return null, and
            // String.format then writes "null" into the Referer.
            String streamId = stripScheme(channelId);
            url = String.format(urlFormat, streamId);
            headers.put("Referer", String.format("http://vms.site.cetv.cn/player/videojs/index?site_id=10001&id=%s&thumb=&type=stream&version=1&page=player", channelIds.get(streamId)));
            headers.put("Origin", "http://vms.site.cetv.cn");
            headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:63.0) Gecko/20100101 Firefox/63.0");

        } catch (Exception e) {
        }
        // If any step above throws, url keeps its initial value, and headers keeps whatever
        // entries were added before the failure, because the map is a field.
        return buildPlayJsonWithHeaders(url, headers);
    }

}
