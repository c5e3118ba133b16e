/*
 * Provides a Dropwizard command named "engine" that configures the engine through the
 * EngineApplication singleton instead of starting the web server. A RemoteException from
 * configuration is retried up to ten times with a one-second pause. If every attempt fails, the
 * last exception is rethrown.
 */
package com.ralravia.automate.engine.commands;

import com.ralravia.automate.engine.EngineApplication;
import com.ralravia.automate.utils.general.ExceptionUtils;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.cli.EnvironmentCommand;
import io.dropwizard.setup.Environment;

import java.rmi.RemoteException;

import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built on top of EnvironmentCommand, this allows us to run the RMI/engine
 * portion of the application without going through the embedded jetty server
 *
 */
public class EngineCommand<T extends Configuration> extends EnvironmentCommand<T>{
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineCommand.class);

    private final Class<T> configurationClass;

    public EngineCommand(Application<T> application) {
        this(application, "engine", "runs an engine without booting up jetty server");
    }

    protected EngineCommand(Application<T> application, String name, String description) {
        super(application, name, description);
        // Kept so that getConfigurationClass returns the application's own configuration type to
        // the parent command.
        this.configurationClass = application.getConfigurationClass();
    }

    @Override
    protected Class<T> getConfigurationClass() {
        return configurationClass;
    }

    @Override
    protected void run(Environment environment, Namespace namespace, T configurationInstance) throws Exception {
        LOGGER.info("Starting Engine " + EngineApplication.getInstance().getConfiguration().getEngineId());
        // Stays null only once configureEngine has succeeded, and the check after the loop relies
        // on this.
        Exception lastException = null;
        // Each RemoteException is followed by a one-second sleep, including the tenth, so a
        // registry that never answers costs about ten seconds before the error is thrown.
        for(int i = 0; i < 10; i++) {
            try {
                EngineApplication.getInstance().configureEngine();
                lastException = null;
                break;
            } catch (RemoteException e) {
                lastException = e;
                LOGGER.warn("Cannot connect to RMI Registry," + ExceptionUtils.getExceptionPrintableMessage(e));
                //wait then retry
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {

                }
                continue;
            }
        }

        // Only RemoteException is caught in the loop, so any other exception from configureEngine
        // leaves run at once without a retry.
        if (lastException != null) {
            LOGGER.error("Cannot connect to RMI Registry" + lastException);
            throw lastException;
        }
    }
}
