package com.dorbenia.webcloner;

import java.io.IOException;
import java.net.URI;

import okhttp3.mockwebserver.MockWebServer;

/** MockWebServer on the licence address that the build hands AuthClient (webcloner.auth.url). */
final class TestServers {
    private TestServers() {}

    static MockWebServer licenceServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start(URI.create(AuthClient.BASE_URL).getPort());
        return server;
    }
}
