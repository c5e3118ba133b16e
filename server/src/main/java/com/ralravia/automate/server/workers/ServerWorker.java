/*
 * Opens an RMI registry on the server's local port and records the port that actually bound back
 * into the configuration. If the configured port is 0, a free port is probed first. When creation
 * fails, up to 50 random ports are tried before giving up with a RemoteException.
 */
package com.ralravia.automate.server.workers;

import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class ServerWorker {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerWorker.class);


    private transient Registry registry;

    private ServerApplication serverApplication;
    private ServerConfiguration serverConfiguration;

    public ServerWorker(ServerApplication serverApplication) throws RemoteException, AlreadyBoundException {
        this.serverApplication = serverApplication;
        this.serverConfiguration = serverApplication.getConfiguration();

        int port = serverConfiguration.getServerLocalPort();

        // Port 0 means choose one: first a port that NetworkUtils finds available, falling back to
        // a random port if probing throws IOException.
        if (port == 0) {
            try {
                port = NetworkUtils.getAvailablePort();
            } catch (IOException e) {
                port = NetworkUtils.getRandomPort();
            }
        }

        int attempts = 0;

        // Each failed attempt picks a fresh random port, with at most 50 tries. The configuration
        // is updated only after success, so a configured 0 is replaced by the real bound port.
        while(attempts < 50){
            try{
                LOGGER.info("Creating registry on port " + port);

                registry = LocateRegistry.createRegistry(port);
                serverConfiguration.setServerLocalPort(port);
                break;
            }catch (Exception e){
                LOGGER.warn("Cannot create registry", e);
                port = NetworkUtils.getRandomPort();
                attempts++;
            }
        }

        // The registry is still null only when all 50 attempts failed.
        if (registry == null){
            throw new RemoteException("Cannot create registry");
        }

        LOGGER.info("Waiting for engines");
    }

    /**
     * Never null once the constructor has returned normally.
     */
    public Registry getRegistry() {
        return registry;
    }
}
