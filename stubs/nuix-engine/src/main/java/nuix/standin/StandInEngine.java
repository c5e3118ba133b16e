// Stand-in for the document engine API (a host program not available here): an engine instance.
package nuix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nuix.Licence;
import nuix.Utilities;
import nuix.engine.AvailableLicence;
import nuix.engine.CertificateTrustCallback;
import nuix.engine.CredentialsCallback;
import nuix.engine.Engine;
import nuix.engine.Licensor;

/**
 * An engine whose utilities work on cases in folders. It holds no licence: its licensor finds
 * none, because no licence server or dongle is stood in for, so {@link #getLicence()} stays null.
 */
public class StandInEngine implements Engine {
    /**
     * The Nuix engine returns the licence once one is acquired through its licensor; this stub
     * never acquires one, so getLicence() is always null.
     */
    private static final String VERSION_RESOURCE = "/nuix/standin/engine.properties";

    private final String user;
    private final StandInUtilities utilities;
    private final List<CredentialsCallback> credentialsCallbacks = new ArrayList<>();
    private final List<CertificateTrustCallback> certificateTrustCallbacks = new ArrayList<>();

    StandInEngine(Map<Object, Object> configuration) {
        Object configuredUser = configuration == null ? null : configuration.get("user");
        this.user = configuredUser == null ? System.getProperty("user.name") : unquote(configuredUser.toString());
        this.utilities = new StandInUtilities(this);
    }

    private static String unquote(String user) {
        if (user.length() >= 2 && user.startsWith("\"") && user.endsWith("\"")) {
            return user.substring(1, user.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return user;
    }

    /** The engine version, as given by the build in the engine.properties resource. */
    static String engineVersion() {
        try (InputStream in = StandInEngine.class.getResourceAsStream(VERSION_RESOURCE)) {
            if (in == null) {
                throw new IOException("Missing resource " + VERSION_RESOURCE);
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String user() {
        return user;
    }

    @Override
    public Utilities getUtilities() {
        return utilities;
    }

    @Override
    public String getVersion() {
        return engineVersion();
    }

    @Override
    public Licence getLicence() {
        return null;
    }

    @Override
    public Licensor getLicensor() {
        return configuration -> {
            // No dongle, licence server or cloud licence source exists here, whichever sources
            // are asked for, so nothing is found (and nothing asks for credentials).
            List<AvailableLicence> found = Collections.emptyList();
            return found;
        };
    }

    @Override
    public void whenAskedForCertificateTrust(CertificateTrustCallback callback) {
        certificateTrustCallbacks.add(callback);
    }

    @Override
    public void whenAskedForCredentials(CredentialsCallback callback) {
        // The Nuix engine calls these callbacks when a licence source needs credentials; this stub
        // only stores them and never calls them.
        credentialsCallbacks.add(callback);
    }

    @Override
    public void close() {
        utilities.caseFactory().closeAll();
    }
}
