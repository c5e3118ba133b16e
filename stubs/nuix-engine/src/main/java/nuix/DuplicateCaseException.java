// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;

public class DuplicateCaseException extends IOException {
    public DuplicateCaseException(String message) {
        super(message);
    }
}
