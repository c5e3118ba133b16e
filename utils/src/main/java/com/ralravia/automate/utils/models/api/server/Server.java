/*
 * Model for a managed server as exposed through the API, with user permissions inherited from
 * UserPermissionModel. It holds the server's identity, URL, status, version details, maintenance
 * phase, uptime timestamps, certificate fingerprints and tags. setStatus keeps onlineSince in step
 * with the status, so status should be changed through it rather than by copying fields. The copy
 * constructor builds a full copy. cloneLimited builds a reduced copy that leaves out connection
 * details and hides the raw error text. normalize and setDefaults tidy user-supplied input before
 * it is used.
 */
package com.ralravia.automate.utils.models.api.server;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.security.SecurityUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Server extends UserPermissionModel implements Serializable
{
    @Schema(description = "Server ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Server Name", example = "Server A")
    private String name;
    @Schema(description = "Server Description", example = "Sample description")
    private String description;
    @Schema(description = "Server URL", example = "https://serverA.local")
    private String url;
    @Schema(description = "Server Status")
    private ServerStatus status;
    @Schema(description = "Server Error Message", example = "Cannot connect to server")
    private String error;
    @Schema(description = "Server Version", example = "5.0.0-preview01")
    private String version;
    @Schema(description = "Server Java Version", example = "Eclipse Foundation 11.0.12+7 OpenJDK 64-Bit Server VM")
    private String javaVersion;
    @Schema(description = "Server Maintenance Status")
    private MaintenanceStatus maintenanceStatus;
    /**
     * Epoch milliseconds in UTC; transient, so Java serialization skips it. It has no setter and
     * is written only by setStatus and the copy constructor.
     */
    @Schema(description = "Server Online Since (Epoch)", example = "1641034800000")
    private transient Long onlineSince;
    /**
     * Epoch milliseconds; transient like onlineSince, but set directly by callers through
     * setOnlineLastSeen.
     */
    @Schema(description = "Server Last Seen Online (Epoch)", example = "1641034800000")
    private transient Long onlineLastSeen;
    @Schema(description = "Server Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;
    @Schema(description = "Server Tags", ref = "#/components/schemas/Tags")
    private Map<String, String> tags;

    public Server(){}

    /**
     * Copies scalar fields by reference but builds a new fingerprint set and a new tag map, so
     * later edits to either copy's collections don't reach the other. A null collection in the
     * source becomes an empty one here. The inherited user permissions are not copied by this
     * constructor.
     */
    public Server(Server copy){
        this.id = copy.id;
        this.name = copy.name;
        this.description = copy.description;
        this.url = copy.url;
        this.status = copy.status;
        this.error = copy.error;
        this.version = copy.version;
        this.javaVersion = copy.javaVersion;
        this.maintenanceStatus = copy.maintenanceStatus;
        this.onlineSince = copy.onlineSince;
        this.onlineLastSeen = copy.onlineLastSeen;

        this.whitelistedCertFingerprints = new HashSet<>();
        if(copy.whitelistedCertFingerprints != null) {
            this.whitelistedCertFingerprints.addAll(copy.whitelistedCertFingerprints);
        }

        this.tags = new HashMap<>();
        if(copy.tags != null) {
            this.tags.putAll(copy.tags);
        }
    }

    public Set<String> getWhitelistedCertFingerprints(){
        return this.whitelistedCertFingerprints;
    }
    public void setWhitelistedCertFingerprints(Set<String> fingerprints){
        this.whitelistedCertFingerprints = fingerprints;
    }

    public Long getOnlineSince(){
        return this.onlineSince;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    /**
     * INITIALIZED stamps onlineSince with the current UTC time only if it is still null. So
     * INITIALIZED at t1 and again at t2 leaves onlineSince at t1. Any other status, including
     * null, clears it, and a later INITIALIZED restarts the clock.
     */
    public void setStatus(ServerStatus status){
        if(status == ServerStatus.INITIALIZED){
            if(this.onlineSince == null) this.onlineSince = new DateTime(DateTimeZone.UTC).getMillis();
        } else {
            this.onlineSince = null;
        }
        this.status = status;
    }
    public void setError(String error) { this.error = error; }
    public String getError() { return this.error; }
    public ServerStatus getStatus(){
        return this.status;
    }

    @Override
    public String toString() {
        // The id is shortened through FormattingUtils.getShortId with length 8, which keeps log
        // lines compact.
        return "Server " + this.name + " (" + FormattingUtils.getShortId(this.id, 8) + ")";
    }

    public MaintenanceStatus getMaintenanceStatus() {
        return maintenanceStatus;
    }
    public void setMaintenanceStatus(MaintenanceStatus maintenanceStatus) {
        this.maintenanceStatus = maintenanceStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getTags(){
        return this.tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public Long getOnlineLastSeen(){
        return this.onlineLastSeen;
    }

    public void setOnlineLastSeen(Long onlineLastSeen) {
        this.onlineLastSeen = onlineLastSeen;
    }

    // Fill in defaults for fields that are missing
    public void setDefaults(){
        // The name is derived from the id, so id "abc" gives "Server abc". A null id yields
        // "Server null" through Java string concatenation.
        if(getName() == null){
            setName("Server " + getId());
        }
        // An empty description rather than null lets callers skip null checks on it.
        if(getDescription() == null){
            setDescription("");
        }
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    /**
     * Keeps id, name, description, status and a clone of the user permissions. Every other field
     * stays at its default unless it is set below.
     */
    public Server cloneLimited(){
        Server limited = new Server();
        limited.id = this.id;
        limited.name = this.name;
        limited.description = this.description;
        limited.setUserPermissions(this.cloneUserPermissions());
        limited.status = this.status;

        // A null or empty error leaves the copy's error null. Otherwise the text becomes a fixed
        // label plus a short SHA-256 hex of the prefixed message: identical errors map to the same
        // code, but the message itself is not carried over.
        if(this.error != null && this.error.length() > 0) {
            limited.error = FormattingUtils.constantToCamelCaseFirstUpper("ERROR") + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + this.error);
        }

        // Leave out: url, version, maintenanceStatus, tags, javaVersion, onlineSince, onlineLastSeen

        // Whitelisted certificate fingerprints are not shared
        limited.whitelistedCertFingerprints = new HashSet<>();
        // The copy always carries an empty fingerprint set, never null and never the original
        // entries.
        return limited;
    }

    /**
     * Trims the URL, then rewrites it with FormattingUtils.getUrlFromHostname. If that throws
     * URISyntaxException, the trimmed value is kept. A null URL is left untouched.
     */
    public void normalize(){
        if(this.url != null) {
             this.url = this.url.trim();
             try {
                 this.url = FormattingUtils.getUrlFromHostname(this.url);
             } catch(URISyntaxException e){}
        }
    }
}
