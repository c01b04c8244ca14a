/*
 * Builds an HLS URL straight from the stream id without any request; an empty id gives "".
 */
package app.stream;

import android.content.Context;

public class PandaStreamSource extends PlayJsonSource {

    @Override
    public String resolveUrl(Context context, String link) {
        String streamId = stripScheme(link);
        String playUrl = "";
        if (!SpiderUtil.isEmpty(streamId)) {
            playUrl = String.format("http://pandalive.sctv.com/hdlive/%s/index.m3u8", streamId);
        }
        return playUrl;
    }

}
