package com.ralravia.automate.scheduler.workers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A connection that reads content already fetched elsewhere instead of opening the network.
 */
public class ClientUrlConnection extends URLConnection {

    private final String content;

    public ClientUrlConnection(URL url, String content) {
        super(url);
        this.content = content;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream over the UTF-8 bytes of the stored content, so it can be
        // read repeatedly without connect.
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
}
