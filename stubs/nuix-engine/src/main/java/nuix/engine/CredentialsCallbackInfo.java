// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

import java.net.InetSocketAddress;

public interface CredentialsCallbackInfo {
    InetSocketAddress getAddress();
    void setPassword(String password);
    void setUsername(String username);
}
