/*
 * Maps a region prefix to a site domain, loads that site's player page for the channel and pulls
 * the stream address out with a regex; an unknown region or any exception gives an empty string.
 */
package app.stream;

import android.content.Context;

public class LiaozhaiUrlResolver extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String url) {
        String realUrl = "";

        try {
            // format: region://channelId
            String[] arr = url.split("://");
            String region = arr[0], channelId = arr[1];
            String cfg = "zibo=www.liaozhai.tv#qinhuangdao=www.qhdcm.com";
            // Entries are region=domain pairs separated by '#'; the first entry whose text starts
            // with the region is used.
            for (String item : cfg.split("#")) {
                if (item.startsWith(region)) {
                    String domain = item.split("=")[1];

                    String apiUrl = String.format(
                            "http://%s/soms4/web/jwzt/player/live_ipad_player.jsp?channelId=%s",
                            domain, channelId);

                    realUrl = HttpRequest.get(apiUrl)
                            .userAgent(NetworkUtils.userAgent())
                            .body();

                    // Group 1 is the http address inside a quoted attribute value.
                    realUrl = SpiderUtil.regexGroup(realUrl, "='(http.+)'\">", 1);

                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            realUrl = "";
        }

        return realUrl;
    }
}
