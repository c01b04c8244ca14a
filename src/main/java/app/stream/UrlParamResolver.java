/*
 * Rewrites a stream address in one of two ways: addresses on one host get a device serial and MAC
 * appended as query parameters, and addresses with a '#' suffix become a play description using
 * the decode mode after the '#'. Other addresses are returned unchanged.
 */
package app.stream;

import android.content.Context;

public class UrlParamResolver extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String url) {
        String rawUrl = url;
        try {
            if (rawUrl.contains("duolebo.com")) {
                String mac = SpiderUtil.getWlanMac(context);

                final StringBuilder builder = new StringBuilder();

                builder.append(rawUrl);
                // A bare .m3u8 address starts a query with '?'; any other address is treated as
                // already having one and gets '&'.
                if (rawUrl.endsWith(".m3u8")) {
                    builder.append("?");
                } else {
                    builder.append("&");
                }
                builder.append("sn=")
                        .append(SpiderUtil.getUuid(context))
                        .append("&mac=")
                        .append(mac);
                url = builder.toString();
            } else if (rawUrl.contains("#")) {
                // format: <url>#<decode mode>
                String[] arr = rawUrl.split("#");
                url = arr[0];
                try {
                    // A missing or unparsable mode leaves url as the part before '#'; e.g. a#
                    // yields a. An invalid mode is replaced by 2.
                    int decodeMode = Integer.parseInt(arr[1]);
                    if (DecoderConfig.isInvalid(decodeMode)) {
                        decodeMode = 2;
                    }
                    if (!SpiderUtil.isEmpty(url)) {
                        url = buildPlayJson(url, decodeMode, -1, -1, null);
                    } else {
                        url = "";
                    }
                } catch (Throwable tr) {
                    // falls back to the part before '#'
                    tr.printStackTrace();
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            // On any outer failure the input address comes back unchanged.
            url = rawUrl;
        }
        return url;
    }
}
