// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

import nuix.Licence;
import nuix.Utilities;

public interface Engine {
    void close();
    Licence getLicence();
    Licensor getLicensor();
    Utilities getUtilities();
    String getVersion();
    void whenAskedForCertificateTrust(CertificateTrustCallback callback);
    void whenAskedForCredentials(CredentialsCallback callback);
}
