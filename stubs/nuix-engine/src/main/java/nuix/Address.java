// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface Address {
    String getAddress();
    String getPersonal();
    String toDisplayString();
    String toRfc822String();
}
