/*
 * Helpers for picking ports and for an optional debug shutdown listener. startDebugShutdownSocket
 * starts a thread that listens on the port named by the debug.shutdownPort system property and
 * exits the JVM on the first connection.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;

public final class NetworkUtils
{
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NetworkUtils.class);

    private static Random r = new Random();

    public static int getAvailablePort() throws IOException
    {
        // Binding to port 0 lets the operating system pick a free port. The socket is closed on
        // return, so the port is free again but not reserved.
        try(ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    public static int getRandomPort() {
        // The result lies in 0 to 65534, and nothing checks whether the port is in use.
        return r.nextInt(65535);
    }

    public static void startDebugShutdownSocket()
    {
        String shutdownPort = System.getProperty("debug.shutdownPort");
        if (shutdownPort != null)
        {
            Thread shutdownHookThread = new Thread(() -> {
                try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(shutdownPort)))
                {
                    LOGGER.info("Listening to shutdown hook on port " + shutdownPort);
                    // accept blocks until any client connects; nothing is read from the connection
                    // before the JVM exits with status 0.
                    serverSocket.accept();
                    LOGGER.info("Got connection on shutdown hook");
                    System.exit(0);
                }
                catch (IOException e)
                {
                    LOGGER.error("Cannot listen to shutdown hook", e);
                }
            });
            shutdownHookThread.start();
        }
    }
}
