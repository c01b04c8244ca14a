package com.ralredor.plugin;

import com.ralredor.host.SiteServer;

import org.junit.Test;

public class SourcesTest extends PluginFixture {
    @Test
    public void probe() {
        SiteServer.requests.clear();
        System.out.println("RESULT " + LivePlugin.crawl(app, "qq://100001"));
        for (String r : SiteServer.requests) {
            System.out.println("REQ " + r.replaceFirst("^[^/]*", "<host>"));
        }
    }
}
