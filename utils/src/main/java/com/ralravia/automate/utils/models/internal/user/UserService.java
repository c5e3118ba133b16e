/*
 * Holds the settings of one user service: identity, enable flags, synchronization options, status,
 * login-link options and an optional restriction of access to listed URLs. update merges the
 * non-null fields of another instance into this one, and isSameScope lets subclasses refuse such a
 * merge. clone copies the whole object and cloneLimited builds a GenericUserService holding only
 * identity, permissions, status and URL settings. normalizeAccessUrls and getAvailableForUrl share
 * normalizeAccessUrl, so stored and incoming URLs are compared in one form: scheme and authority
 * with no path or trailing slash. setDefaults fills the fields that are still null.
 */
package com.ralravia.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.LoginLinkScope;
import com.ralravia.automate.utils.models.api.user.UserServiceType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public abstract class UserService extends UserPermissionModel implements Cloneable{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserService.class);

	protected String id;
	protected String name;
	protected String description;
	/**
	 * Boxed fields such as this one are null when a value was not given, and update treats null as
	 * leave unchanged.
	 */
	protected Boolean enabled;
	protected boolean readOnly;
	protected Status status;
	protected Status warningStatus;
	protected UserServiceType userServiceType;
	
	// User synchronization fields
	private Boolean synchronizeComputers;
	private Boolean synchronizeObjects;
	private Boolean synchronizeUsers;
	private Boolean includeGuestUsers;
	private Boolean includeInactiveUsers;
	private Boolean includeDeletedUsers;
	private Integer searchDelay;
	private Boolean enableCollections;
	protected Boolean enableAuthentication;
	private Boolean usersEligibleLegalHoldAdministrator;
	private Boolean usersEligibleLegalHoldCustodian;
	
	private Integer objectCount;
	private Long lastSynchronized;
	private String updateMessage;

	private Boolean enableLoginLinks;
	private LoginLinkScope loginLinkScope;
	private Integer loginLinkAutoExpireInterval;

	protected Boolean restrictByUrl;
	/**
	 * After normalize or update, this holds normalized URL strings in a TreeSet, which is the form
	 * getAvailableForUrl compares against.
	 */
	protected Set<String> allowedUrls;

	@JsonIgnore
	public boolean isSynchronizeActive(){
		// A null flag counts as false, so the result is true only when enabled is TRUE and at
		// least one of the three synchronize flags is TRUE.
		if(Boolean.TRUE.equals(getEnabled())){
			if(Boolean.TRUE.equals(getSynchronizeUsers()) || Boolean.TRUE.equals(getSynchronizeObjects()) || Boolean.TRUE.equals(getSynchronizeComputers())){
				return true;
			}
		}
		return false;
	}
	
	@JsonIgnore
	public boolean isUserSynchronizeActive(){
		return (getEnabled() == Boolean.TRUE && getSynchronizeUsers() == Boolean.TRUE);
	}
	
	/**
	 * Returning true means that <code>userService</code> can be used to update this 
	 * user service without deleting the user service.
	 */
	@JsonIgnore
	public boolean isSameScope(UserService userService){
		// The base accepts any update, and subclasses add their own conditions.
		return true;
	}
	
	/**
	 * The auth method needed for new user creation (and management).
	 */
	@JsonIgnore
	public AuthMethodType getAuthMethodType(){
		return AuthMethodType.USERNAME_PASSWORD;
	}

	/**
	 * Update this user service with changed fields from {@code userServiceUpdate}.
	 */
	public void update(UserService userServiceUpdate){
		// A field is copied only when non-null in the update, so an update holding just a name
		// changes nothing else; name and description are trimmed. Id, readOnly, status,
		// warningStatus, userServiceType, objectCount, lastSynchronized, updateMessage and
		// includeGuestUsers are not copied here.
		if( userServiceUpdate.getName() != null)
			setName(userServiceUpdate.getName().trim());
		if(userServiceUpdate.getDescription() != null)
			setDescription(userServiceUpdate.getDescription().trim());
		if(userServiceUpdate.getEnabled() != null)
			setEnabled(userServiceUpdate.getEnabled());
		if(userServiceUpdate.getSearchDelay() != null)
			setSearchDelay(userServiceUpdate.getSearchDelay());
		if(userServiceUpdate.getSynchronizeComputers() != null)
			setSynchronizeComputers(userServiceUpdate.getSynchronizeComputers());
		// Through this setter, any non-null value in the update stores true.
		if(userServiceUpdate.getEnableAuthentication() != null)
			setEnableAuthentication(userServiceUpdate.getEnableAuthentication());
		if(userServiceUpdate.getRestrictByUrl() != null)
			setRestrictByUrl(userServiceUpdate.getRestrictByUrl());
		if(userServiceUpdate.getAllowedUrls() != null){
			// This replaces the update object's own set with a normalized one and drops entries
			// that cannot be parsed. The copy into a new TreeSet keeps the two objects from
			// sharing a set.
			userServiceUpdate.normalizeAccessUrls();
			Set<String> allowedUrls = new TreeSet<String>(userServiceUpdate.getAllowedUrls());
			setAllowedUrls(allowedUrls);
		}

		// setEnableCollections stores false whatever the update holds.
		if(userServiceUpdate.getEnableCollections() != null) setEnableCollections(userServiceUpdate.getEnableCollections());
		if(userServiceUpdate.getUsersEligibleLegalHoldAdministrator() != null) setUsersEligibleLegalHoldAdministrator(userServiceUpdate.getUsersEligibleLegalHoldAdministrator());
		if(userServiceUpdate.getUsersEligibleLegalHoldCustodian() != null) setUsersEligibleLegalHoldCustodian(userServiceUpdate.getUsersEligibleLegalHoldCustodian());
		if(userServiceUpdate.getSynchronizeUsers() != null)	setSynchronizeUsers(userServiceUpdate.getSynchronizeUsers());
		if(userServiceUpdate.getSynchronizeObjects() != null) setSynchronizeObjects(userServiceUpdate.getSynchronizeObjects());
		if(userServiceUpdate.getIncludeGuestUsers() != null) setIncludeGuestUsers(userServiceUpdate.getIncludeGuestUsers());
		if(userServiceUpdate.getIncludeInactiveUsers() != null) setIncludeInactiveUsers(userServiceUpdate.getIncludeInactiveUsers());
		if(userServiceUpdate.getIncludeDeletedUsers() != null) setIncludeDeletedUsers(userServiceUpdate.getIncludeDeletedUsers());

		if(userServiceUpdate.getEnableLoginLinks() != null) setEnableLoginLinks(userServiceUpdate.getEnableLoginLinks());
		if(userServiceUpdate.getLoginLinkScope() != null) setLoginLinkScope(userServiceUpdate.getLoginLinkScope());
		if(userServiceUpdate.getLoginLinkAutoExpireInterval() != null)
			setLoginLinkAutoExpireInterval(userServiceUpdate.getLoginLinkAutoExpireInterval());
	}

	@Override
	public UserService clone(){
		UserService clone = (UserService) super.clone();
		// The copy always gets a set of its own, and it is empty rather than null when this
		// object's set is null.
		clone.allowedUrls = new TreeSet<String>();
		if(allowedUrls != null){
			clone.allowedUrls.addAll(allowedUrls);
		}
		return clone;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Integer getSearchDelay() {
		return searchDelay;
	}
	public void setSearchDelay(Integer searchDelay) {
		this.searchDelay = searchDelay;
	}
	
	public Status getStatus() {
		// The Status is created on first read and kept, so this never returns null and later calls
		// return the same object.
		if(status == null){
			status =  new Status();
		}
		return status;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getWarningStatus() {
		if(warningStatus == null){
			warningStatus =  new Status();
		}
		return warningStatus;
	}
	
	public void setWarningStatus(Status warningStatus) {
		this.warningStatus = warningStatus;
	}
	
	public UserServiceType getUserServiceType() {
		return userServiceType;
	}
	public void setUserServiceType(UserServiceType userServiceType) {
		this.userServiceType = userServiceType;
	}
	public Boolean getSynchronizeComputers() {
		return synchronizeComputers;
	}
	public void setSynchronizeComputers(Boolean synchronizeComputers) {
		this.synchronizeComputers = synchronizeComputers;
	}
	public Boolean getSynchronizeUsers() {
		return synchronizeUsers;
	}
	public void setSynchronizeUsers(Boolean synchronizeUsers) {
		this.synchronizeUsers = synchronizeUsers;
	}
	public Boolean getSynchronizeObjects() {
		return synchronizeObjects;
	}
	public void setSynchronizeObjects(Boolean synchronizeObjects) {
		this.synchronizeObjects = synchronizeObjects;
	}
	public Boolean getIncludeGuestUsers() {
		return includeGuestUsers;
	}
	public void setIncludeGuestUsers(Boolean includeGuestUsers) {
		this.includeGuestUsers = includeGuestUsers;
	}
	
	public Boolean getEnableAuthentication() {
		return enableAuthentication;
	}

	/**
	 * Any argument, including null or false, stores true.
	 */
	public void setEnableAuthentication(Boolean enableAuthentication) {
		// Unsupported method, see 'internalSetEnableAuthentication'
		this.enableAuthentication = true;
	}

	public Boolean getRestrictByUrl() {
		return restrictByUrl;
	}

	public void setRestrictByUrl(Boolean restrictByUrl) {
		this.restrictByUrl = restrictByUrl;
	}

	public Set<String> getAllowedUrls() {
		return allowedUrls;
	}

	public void setAllowedUrls(Set<String> allowedUrls) {
		this.allowedUrls = allowedUrls;
	}

	@JsonIgnore
	public void internalSetEnableAuthentication(Boolean enableAuthentication) {
		this.enableAuthentication = enableAuthentication;
	}

	public Boolean getEnableCollections() {
		return enableCollections;
	}

	/**
	 * Any argument stores false.
	 */
	public void setEnableCollections(Boolean enableCollections) {
		// Unsupported method, see 'internalSetEnableCollections'
		this.enableCollections = false;
	}

	@JsonIgnore
	public void internalSetEnableCollections(Boolean enableCollections) {
		this.enableCollections = enableCollections;
	}

	public Boolean getUsersEligibleLegalHoldAdministrator() {
		return usersEligibleLegalHoldAdministrator;
	}

	public void setUsersEligibleLegalHoldAdministrator(Boolean usersEligibleLegalHoldAdministrator) {
		this.usersEligibleLegalHoldAdministrator = usersEligibleLegalHoldAdministrator;
	}

	public Boolean getUsersEligibleLegalHoldCustodian() {
		return usersEligibleLegalHoldCustodian;
	}

	public void setUsersEligibleLegalHoldCustodian(Boolean usersEligibleLegalHoldCustodian) {
		this.usersEligibleLegalHoldCustodian = usersEligibleLegalHoldCustodian;
	}

	public Integer getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(Integer objectCount) {
		this.objectCount = objectCount;
	}

	public Long getLastSynchronized() {
		return lastSynchronized;
	}

	public void setLastSynchronized(Long lastSynchronized) {
		this.lastSynchronized = lastSynchronized;
	}

	public Boolean getEnableLoginLinks() {
		return enableLoginLinks;
	}

	public void setEnableLoginLinks(Boolean enableLoginLinks) {
		this.enableLoginLinks = enableLoginLinks;
	}

	public LoginLinkScope getLoginLinkScope() {
		return loginLinkScope;
	}

	public void setLoginLinkScope(LoginLinkScope loginLinkScope) {
		this.loginLinkScope = loginLinkScope;
	}

	public Integer getLoginLinkAutoExpireInterval() {
		return loginLinkAutoExpireInterval;
	}

	public void setLoginLinkAutoExpireInterval(Integer loginLinkAutoExpireInterval) {
		this.loginLinkAutoExpireInterval = loginLinkAutoExpireInterval;
	}

	/**
	 * Get a subset of full saved clone UserService.
	 */
	public UserService cloneLimited(){
		// The result is always a GenericUserService, whatever the subclass of this object.
		// Subclass fields and the synchronization and login-link fields stay unset.
		UserService limited = new GenericUserService();
		limited.id = this.id;
		limited.name = this.name;
		limited.description = this.description;
		limited.enabled = this.enabled;

		limited.setUserPermissions(cloneUserPermissions());

		// When status is null, the limited copy keeps a null status until its getStatus creates
		// one.
		if(status != null) limited.setStatus(status.cloneLimited());

		limited.userServiceType = this.userServiceType;
		limited.enableAuthentication = this.enableAuthentication;
		limited.restrictByUrl = this.restrictByUrl;
		limited.allowedUrls = new TreeSet<String>();
		if (this.allowedUrls != null)
			limited.allowedUrls.addAll(this.allowedUrls);
		limited.readOnly = readOnly;
		
		return limited;
	}

	public void normalize(){
		// In the base class this only rewrites allowedUrls into normalized form.
		normalizeAccessUrls();
	}

	public boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public String toString() {
		return "UserService "+userServiceType+" "+id;
	}

	public String getUpdateMessage() {
		return updateMessage;
	}

	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}

	public void setDefaults() {
		// Defaults: authentication, both legal hold flags and inactive users on, deleted users
		// off, no URL restriction and an empty allowed set.
		if(getEnableAuthentication() == null) setEnableAuthentication(true);
		if(getUsersEligibleLegalHoldAdministrator() == null)
			setUsersEligibleLegalHoldAdministrator(true);
		if(getUsersEligibleLegalHoldCustodian() == null)
			setUsersEligibleLegalHoldCustodian(true);
		if(getIncludeInactiveUsers() == null) setIncludeInactiveUsers(true);
		if(getIncludeDeletedUsers() == null) setIncludeDeletedUsers(false);
		if(getRestrictByUrl() == null) setRestrictByUrl(false);
		if(getAllowedUrls() == null) setAllowedUrls(new HashSet<>());
	}

	public boolean getEnabledForUserTriggerdAuth(){
		// A null flag counts as false.
		return Boolean.TRUE.equals(enabled) && Boolean.TRUE.equals(enableAuthentication);
	}

	public Boolean getIncludeInactiveUsers() {
		return includeInactiveUsers;
	}

	public void setIncludeInactiveUsers(Boolean includeInactiveUsers) {
		this.includeInactiveUsers = includeInactiveUsers;
	}

	public boolean getAvailableForUrl(String accessUrl) {
		if(accessUrl == null)
			return false;
		try{
			// The URL is parsed before the restriction is checked, so an unparsable URL returns
			// false even when no restriction applies.
			String normalizedAccessUrl = normalizeAccessUrl(accessUrl);
			// With restrictByUrl null or false, every parsable URL is accepted.
			if(!Boolean.TRUE.equals(getRestrictByUrl()))
				return true;
			// contains compares exact strings, so allowedUrls must already be normalized. For
			// example, an access URL with a path and query reduces to scheme, host and port and
			// matches an entry holding just those.
			if(allowedUrls == null || !allowedUrls.contains(normalizedAccessUrl))
				return false;
			return true;
		}catch(URISyntaxException e){
			LOGGER.error("Cannot parse url "+accessUrl, e);
			return false;
		}
	}

	public Boolean getIncludeDeletedUsers() {
		return includeDeletedUsers;
	}

	public void setIncludeDeletedUsers(Boolean includeDeletedUsers) {
		this.includeDeletedUsers = includeDeletedUsers;
	}

	private void normalizeAccessUrls(){
		// Because the result is a TreeSet, it is sorted, and entries that normalize to the same
		// string collapse into one: two URLs on one host with different paths become a single
		// entry. Unparsable entries are logged and left out.
		Set<String> normalizedUrls = new TreeSet<String>();
		if(allowedUrls != null){
			for(String url : allowedUrls){
				try{
					normalizedUrls.add(normalizeAccessUrl(url));
				}catch(URISyntaxException e){
					LOGGER.error("Cannot parse url "+url, e);
				}
			}
		}
		// This runs even when allowedUrls was null, leaving an empty set rather than null.
		allowedUrls = normalizedUrls;
	}

	private String normalizeAccessUrl(String url) throws URISyntaxException{
		URI uri = new URI(url.trim());
		// A bare hostname without a scheme parses with no host, so it is passed through
		// FormattingUtils.getUrlFromHostname and parsed again.
		if(uri.getHost() == null)
			uri = new URI(FormattingUtils.getUrlFromHostname(url.trim()));
		// Resolving "/" replaces the path with the root and drops any query and fragment, keeping
		// scheme and authority.
		URI uriNoPath = uri.resolve("/");
		String printableUri = uriNoPath.toString();
		// The root slash that resolve leaves is removed, so stored and incoming URLs both end at
		// the authority.
		if(printableUri != null && printableUri.endsWith("/")){
			printableUri = printableUri.substring(0, printableUri.length() - 1);
		}
		return printableUri;
	}

}
