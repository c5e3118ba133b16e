// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;

import org.joda.time.DateTime;

public interface Communication {
    DateTime getDateTime();
    List<Address> getFrom();
    List<Address> getTo();
    List<Address> getCc();
    List<Address> getBcc();
    List<Address> getDelegates();
}
