// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

public interface CertificateTrustCallback {
    void execute(CertificateTrustCallbackInfo info);
}
