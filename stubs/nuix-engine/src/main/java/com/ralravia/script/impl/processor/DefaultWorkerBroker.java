// Stand-in for the document engine API (a host program not available here).
package com.ralravia.script.impl.processor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Worker broker that remote worker agents join: it listens on the given bind address and port
 * (options "bindAddress" and "port"; without them on every interface and a free port) and keeps
 * the connections of the agents that joined until it is stopped.
 */
public class DefaultWorkerBroker {

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<Socket> agents = new ArrayList<>();

    public synchronized void start(Map<String, Object> options) throws IOException {
        if (isRunning()) {
            return;
        }
        Object bindAddress = options.get("bindAddress");
        Object port = options.get("port");
        InetAddress bindAddr = bindAddress == null ? null : InetAddress.getByName(bindAddress.toString());
        int portNum = port == null ? 0 : Integer.parseInt(port.toString());

        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(bindAddr, portNum));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;
        acceptThread = new Thread(() -> acceptAgents(socket), "Worker Broker " + socket.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void acceptAgents(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket agent = socket.accept();
                synchronized (agents) {
                    agents.add(agent);
                }
            } catch (IOException e) {
                // Closed by stop
            }
        }
    }

    public synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * The address agents join: the bound address, or this host's address when the broker listens
     * on every interface.
     */
    public synchronized InetSocketAddress getAddress() throws IOException {
        if (!isRunning()) {
            return null;
        }
        InetAddress address = serverSocket.getInetAddress();
        if (address.isAnyLocalAddress()) {
            address = InetAddress.getLocalHost();
        }
        return new InetSocketAddress(address, serverSocket.getLocalPort());
    }

    public synchronized void stop() throws IOException {
        if (serverSocket == null) {
            return;
        }
        serverSocket.close();
        serverSocket = null;
        synchronized (agents) {
            for (Socket agent : agents) {
                try {
                    agent.close();
                } catch (IOException e) {
                    // Already closed by the agent
                }
            }
            agents.clear();
        }
        acceptThread = null;
    }
}
