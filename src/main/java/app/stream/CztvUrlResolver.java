/*
 * Resolves a live stream address by requesting a JSON config with a random query value and session
 * headers, taking the first http address in its playurl object, and splicing the caller's
 * identifier into that address. A null address gives null. If the address contains no '1/', the
 * index error is caught and the address is returned without the identifier.
 */
package app.stream;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CztvUrlResolver extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String url) {
        String realUrl = null;

        if (!TextUtils.isEmpty(url)) {
            try {
                String identify = stripScheme(url);
                // Joins a 7-digit and an 8-digit random number into a 15-digit string, used as the
                // fractional part of the rand value.
                String rand = randomDigits(1000000, 9999999) + randomDigits(10000000, 99999999);
                String apiUrl = String.format("http://d.cztvcloud.com/config/live/28101.json?x28101.json?rand=0.%s",
                        rand);
                realUrl = getPlayUrl(apiUrl);
                // Example: a/1/b with identifier x splits into a/ and b and becomes a/x/b.
                String[] arr = realUrl.split("1/");
                realUrl = arr[0] + identify + "/" + arr[1];
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return realUrl;
    }


    public final String getPlayUrl(String url) {
        String realUrl = null;

        HttpRequest request = HttpRequest.open(url, false);
        // Connecting and reading are each limited to 5 seconds.
        request.connection.setConnectTimeout(5000);
        request.connection.setReadTimeout(5000);
        request = request.userAgent(NetworkUtils.userAgent());
        Date date = new Date();
        StringBuffer cookie = new StringBuffer();
        cookie.append("br-resp-key=\"g:");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHss");
        // The cookie embeds a timestamp built from the current time.
        cookie.append(simpleDateFormat.format(date));
        cookie.append("_RESP_KEY_PLACEHOLDER");
        request.connection.setRequestProperty("Cookie", cookie.toString());
        request.connection.setRequestProperty("X-Requested-With", "ShockwaveFlash/30.0.0.134");
        request.connection.setRequestProperty("Accept-Charset", "UTF-8");

        String result = request.body();

        try {
            JSONObject jsonObject = new JSONObject(result);
            result = jsonObject.getJSONObject("playurl").toString();
            // Keeps the playurl text before the first occurrence of type, takes it from the first
            // http: up to the next quote, and strips JSON escape backslashes. A JSON error leaves
            // null; a missing http: makes substring(-1) throw an unchecked exception that reaches
            // resolveUrl's catch.
            String[] tmp = result.split("type");
            result = tmp[0];
            int start = result.indexOf("http:");
            realUrl = result.substring(start).split("\"")[0];
            realUrl = realUrl.replace("\\", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return realUrl;

    }

    public final String randomDigits(int min, int max) {
        // Inclusive range: nextInt(max - min + 1) yields 0 to max-min, then min is added.
        return String.valueOf(new Random().nextInt(max - min + 1) + min);
    }

}
