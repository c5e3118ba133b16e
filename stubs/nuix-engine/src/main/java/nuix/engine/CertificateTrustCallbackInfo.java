// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

import java.security.cert.Certificate;
import java.util.List;

public interface CertificateTrustCallbackInfo {
    List<Certificate> getCertificateChain();
    void setTrusted(boolean trusted);
}
