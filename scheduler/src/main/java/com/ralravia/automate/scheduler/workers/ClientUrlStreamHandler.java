/*
 * Gives every URL opened through this handler a new ClientUrlConnection carrying the one content
 * string set at construction, whatever the URL.
 */
package com.ralravia.automate.scheduler.workers;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ClientUrlStreamHandler extends URLStreamHandler {

    private String content;

    public ClientUrlStreamHandler(String content) {
        this.content = content;
    }


    @Override
    protected URLConnection openConnection(URL url) {
        return new ClientUrlConnection(url, content);
    }

}
