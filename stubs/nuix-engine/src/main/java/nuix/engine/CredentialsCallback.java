// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

public interface CredentialsCallback {
    void execute(CredentialsCallbackInfo info);
}
