/*
 * Extends the user service with LDAP settings: service account credentials, user and computer
 * search bases and scopes, host, port, domain, the secure-connection flag and certificate
 * fingerprints. isSameScope runs the parent's check and then compares connection fields. update
 * runs the parent's update and then takes the service account name and password when they are
 * non-null. normalize reduces the host to a hostname when it parses as a URL, and enabling
 * collections goes through the parent's internal setter.
 */
package com.ralravia.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.FormattingUtils;

import java.net.URISyntaxException;
import java.util.Set;

public class LdapUserService extends UserService {

  private String serviceAccountName;

  /**
   * update replaces this only when the update carries a non-null value, so leaving it out keeps
   * the stored password.
   */
  private String serviceAccountPassword;

  private String userBaseDn;
  // LDAP search scope: base, one level or sub-tree
  private Integer userSearchScope;

  private String computerBaseDn;
  // LDAP search scope: base, one level or sub-tree
  private Integer computerSearchScope;

  private String ldapHost;

  private Integer ldapPort;

  private String domainDn;

  private Boolean secureLdap;

  private Set<String> whitelistedCertFingerprints;


  @Override
  @JsonIgnore
  public boolean isSameScope(UserService userService) {
    // The parent's checks come first; then the candidate must be an LDAP service, and one carrying
    // a service account password never matches.
    if (!super.isSameScope(userService)) {
      return false;
    }

    if (!(userService instanceof LdapUserService)) {
      return false;
    }

    if (((LdapUserService) userService).getServiceAccountPassword() != null) {
      return false;
    }

    // This check and those after it apply only when this side's field is non-null, so a null here
    // accepts any value, e.g. a null ldapPort matches a candidate on port 636; search bases and
    // scopes are not compared.
    if (this.serviceAccountName != null && !this.serviceAccountName.equals(((LdapUserService) userService).getServiceAccountName())) {
      return false;
    }

    LdapUserService ldapUserService = (LdapUserService) userService;
    if (this.secureLdap != null && !this.secureLdap.equals(ldapUserService.getSecureLdap())) {
      return false;
    }

    if (this.ldapHost != null && !this.ldapHost.equals(ldapUserService.getLdapHost())) {
      return false;
    }

    if (this.ldapPort != null && !this.ldapPort.equals(ldapUserService.getLdapPort())) {
      return false;
    }

    if (this.domainDn != null && !this.domainDn.equals(ldapUserService.getDomainDn())) {
      return false;
    }

    // Set equality ignores order, so the same fingerprints in any order still match.
    if (this.whitelistedCertFingerprints != null && !this.whitelistedCertFingerprints.equals(ldapUserService.getWhitelistedCertFingerprints())) {
      return false;
    }

    return true;
  }

  @Override
  public void update(UserService userServiceUpdate) {
    // The casts require the update to be an LdapUserService, or a ClassCastException is thrown; a
    // null name or password leaves the current value unchanged.
    super.update(userServiceUpdate);

    if (((LdapUserService) userServiceUpdate).getServiceAccountName() != null) {
      setServiceAccountName(((LdapUserService) userServiceUpdate).getServiceAccountName());
    }

    if (((LdapUserService) userServiceUpdate).getServiceAccountPassword() != null) {
      setServiceAccountPassword(((LdapUserService) userServiceUpdate).getServiceAccountPassword());
    }
  }

  @Override
  public LdapUserService clone() {
    // The cast relies on the parent's clone returning an instance of this runtime class.
    return (LdapUserService) super.clone();
  }

  @Override
  public void setEnableCollections(Boolean enableCollections) {
    // Uses the parent's internal setter instead of the inherited public setter.
    internalSetEnableCollections(enableCollections);
  }

  @Override
  public void normalize() {
    super.normalize();

    // Trimming first means the parse sees no surrounding whitespace; when the parse throws, the
    // assignment is skipped and the trimmed value stays.
    if (this.ldapHost != null) {
      this.ldapHost = this.ldapHost.trim();
      try {
        this.ldapHost = FormattingUtils.getHostnameFromUrl(this.ldapHost);
      } catch (URISyntaxException e) {
        // not a URL; keep the trimmed value
      }
    }
  }

  public String getUserBaseDn() {
    return userBaseDn;
  }

  public void setUserBaseDn(String userBaseDn) {
    this.userBaseDn = userBaseDn;
  }

  public Integer getUserSearchScope() {
    return userSearchScope;
  }

  public void setUserSearchScope(Integer userSearchScope) {
    this.userSearchScope = userSearchScope;
  }

  public String getComputerBaseDn() {
    return computerBaseDn;
  }

  public void setComputerBaseDn(String computerBaseDn) {
    this.computerBaseDn = computerBaseDn;
  }

  public Integer getComputerSearchScope() {
    return computerSearchScope;
  }

  public void setComputerSearchScope(Integer computerSearchScope) {
    this.computerSearchScope = computerSearchScope;
  }

  public String getLdapHost() {
    return ldapHost;
  }

  public void setLdapHost(String ldapHost) {
    this.ldapHost = ldapHost;
  }

  public String getDomainDn() {
    return domainDn;
  }

  public void setDomainDn(String domainDn) {
    this.domainDn = domainDn;
  }

  public Integer getLdapPort() {
    return ldapPort;
  }

  public void setLdapPort(Integer ldapPort) {
    this.ldapPort = ldapPort;
  }

  public Boolean getSecureLdap() {
    return secureLdap;
  }

  public void setSecureLdap(Boolean secureLdap) {
    this.secureLdap = secureLdap;
  }

  public Set<String> getWhitelistedCertFingerprints() {
    return whitelistedCertFingerprints;
  }

  public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
    this.whitelistedCertFingerprints = whitelistedCertFingerprints;
  }

  public String getServiceAccountName() {
    return serviceAccountName;
  }

  public void setServiceAccountName(String serviceAccountName) {
    this.serviceAccountName = serviceAccountName;
  }

  public String getServiceAccountPassword() {
    return serviceAccountPassword;
  }

  public void setServiceAccountPassword(String serviceAccountPassword) {
    this.serviceAccountPassword = serviceAccountPassword;
  }
}
