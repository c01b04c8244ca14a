/*
 * Stand-in for the TV stations' sites that the stream sources in app.stream read: what each site
 * computes from the request (a time, an id in a path or query). Plain files are in sites/<host>/.
 */
package com.ralredor.host;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD.Response;

public class StationSites {
    /** The computed answer for a station site's request, or null to answer from the files. */
    public static Response serve(String host, String path, Map<String, String> params, Map<String, String> headers) {
        return null;
    }
}
