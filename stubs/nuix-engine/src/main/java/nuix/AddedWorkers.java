// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.net.InetAddress;

public interface AddedWorkers {
    InetAddress getAddress();
    int getCount();
}
