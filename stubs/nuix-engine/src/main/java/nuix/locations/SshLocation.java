// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

public interface SshLocation {
    SshLocation withInitialLocation(String location);
    SshLocation withPassword(char[] password);
    SshLocation withRemoteDisks();
    SshLocation withSshAuthentication(String keyFolder, char[] sudoPassword);
}
