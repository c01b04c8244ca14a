/*
 * Downloads a script that lists live URLs and pulls out by regex the sourceurl that follows the
 * newsid check for the given id. It returns "" when the script can't be read or has no match.
 */
package app.stream;

import android.content.Context;

public class JjnStreamSource extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String link) {
        try {
            link = stripScheme(link);
            String gist = "https://img.jjntv.cn/templates/jjntv/js/hkliveurl.js";
            HttpRequest request = HttpRequest.get(gist).headers(NetworkUtils.defaultHeaders());
            String playJs = request.body();
            if (!SpiderUtil.isEmpty(playJs) && playJs.contains("http://")) {
                // Line breaks are stripped so that the lazy .+? between the newsid test and
                // sourceurl can cross what were separate lines.
                playJs = playJs.replaceAll("\r", "");
                playJs = playJs.replaceAll("\n", "");
                playJs = SpiderUtil.regexGroup(playJs, "newsid==" + link + "\\).+?sourceurl=\"(http.+?)\"", 1);
                if (!SpiderUtil.isEmpty(playJs)) {
                    return playJs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
