package com.ralravia.automate.dropwizard.utils.security.bearer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * A signed-in principal of the REST API: the identifier it signed in with, its id, its session and
 * bearer token, and the identifiers that security policies grant permissions to.
 */
public abstract class BearerUser implements Principal {

	/**
	 * May be null. getName and getIdentifiers both allow for that.
	 */
	private final Identifier identifier;
	private String id;
	private String sessionId;
	private String bearerToken;

	/**
	 * @param identifier the identifier the user signed in with; it names the user. Each user starts
	 *                   a session of its own.
	 */
	public BearerUser(Identifier identifier) {
		this.identifier = identifier;
		// Each instance gets a fresh random id. setSessionId can replace it later, including with
		// null.
		this.sessionId = UidUtils.getRandom();
	}

	/**
	 * The identifier the user signed in with.
	 */
	public Identifier getIdentifier() {
		return identifier;
	}

	@Override
	public String getName() {
		return identifier == null ? null : identifier.getIdentifierName();
	}

	/**
	 * The identifiers that security policy principals are matched against: by default the sign-in
	 * identifier and "any authenticated user". The set is a new one on each call, so subclasses may
	 * add to it.
	 */
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<>();
		if (identifier != null) {
			identifiers.add(identifier);
		}
		// Added even when the sign-in identifier is null, so every user matches policies granted
		// to authenticated users.
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.AUTHENTICATED_USER));
		return identifiers;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The first part of the session id, as used in ETags and logs.
	 */
	@JsonIgnore
	public String getShortSessionId() {
		if (sessionId != null) {
			return UidUtils.getShortId(sessionId);
		}
		// The literal text "null" is returned, so toString reads "name (null)" when there is no
		// session.
		return "null";
	}

	@JsonIgnore
	public String getBearerToken() {
		return bearerToken;
	}

	public void setBearerToken(String bearerToken) {
		this.bearerToken = bearerToken;
	}

	/**
	 * Ends the user's session with the service that signed it in, where there is one.
	 */
	public abstract void invalidate();

	/**
	 * Checks the user with the service that signed it in, and renews what it can.
	 *
	 * @return whether the user is still valid
	 */
	public abstract boolean refresh();

	@Override
	public String toString() {
		// With a null identifier this reads "null (…)", because getName returns null.
		return getName() + " (" + getShortSessionId() + ")";
	}
}
