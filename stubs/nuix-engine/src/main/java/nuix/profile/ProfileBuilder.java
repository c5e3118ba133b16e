// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

import java.io.IOException;

public interface ProfileBuilder<B extends ProfileBuilder<B, P>, P extends Profile> {
    P build();
    B copy(P profile);
    B withName(String name);
    P load(String path) throws IOException;
}
