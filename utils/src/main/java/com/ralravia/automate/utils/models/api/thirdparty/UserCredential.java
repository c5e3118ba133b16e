/*
 * Base state for a stored credential: identity and secrets (username, password, token, refresh
 * token, extra properties), token timing, and derived status flags. signedIn and expired are
 * recomputed from the other fields whenever their getters run, so the stored booleans only hold
 * the last computed value. clone gives a copy with its own properties map.
 * copyNonSensitiveProperties, used by subclasses' cloneNonSensitive, copies the same values but
 * replaces each secret with a fixed mask. setOidcTokenResponse fills the token fields from an OIDC
 * token map, and signOut clears them all.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class UserCredential implements Cloneable {
    @Schema(description = "Stale")
    private boolean stale;
    @Schema(description = "Signed-In")
    protected boolean signedIn;
    @Schema(description = "Expired")
    protected boolean expired;
    @Schema(description = "Username", example = "john@example.com")
    private String username;
    @Schema(description = "Password")
    private String password;
    private String token;
    @Schema(description = "Access Token Expiry Date", example = "1693584652821")
    private Long tokenExpiryDate;
    @Schema(description = "Access Token Last Refresh Date", example = "1693584652821")
    private Long tokenLastRefreshDate;
    private String refreshToken;
    /**
     * Free-form extra values. The non-sensitive copy keeps the keys but masks every value.
     */
    private Map<String, String> properties;

    @Override
    public UserCredential clone(){
        try {
            // Object.clone copies every field shallowly. Because the class implements Cloneable it
            // does not throw here, so the catch exists only for the checked exception.
            UserCredential clone = (UserCredential)super.clone();

            // The clone gets its own HashMap so changes to its properties do not reach the
            // original. A null map becomes an empty map in the clone.
            Map<String, String> properties = new HashMap<>();
            if(this.properties != null){
                properties.putAll(this.properties);
            }

            clone.setProperties(properties);

            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public abstract UserCredential cloneNonSensitive();

    /**
     * The refresh token is not copied. The expiry and last-refresh times are copied unchanged.
     */
    public void copyNonSensitiveProperties(UserCredential originalCredential){
        setUsername(originalCredential.getUsername());
        // getExpired recomputes from the original's expiry date first, so the copy gets the
        // expired state as of now, not a stored value.
        setExpired(originalCredential.getExpired());
        setStale(originalCredential.getStale());
        setTokenExpiryDate(originalCredential.getTokenExpiryDate());
        setTokenLastRefreshDate(originalCredential.getTokenLastRefreshDate());
        setUsername(originalCredential.getUsername());

        // Password, token and property values are replaced by the same mask only when the original
        // has them. Null stays null, so callers can tell whether a secret is set without seeing
        // it.
        if(originalCredential.getPassword() != null){
            setPassword("**********");
        }

        if(originalCredential.getToken() != null){
            setToken("**********");
        }

        if(originalCredential.getProperties() != null){
            Map<String, String> properties = new HashMap<>();
            for(Map.Entry<String, String> entry : originalCredential.getProperties().entrySet()){
                properties.put(entry.getKey(), "**********");
            }

            setProperties(properties);
        }

        // Recomputed from the masked values, so the copy reports the same signed-in state as the
        // original, since masking keeps each field's nullness and the property keys.
        updateSignedIn();
    }

    /**
     * Reads the standard OIDC token fields. tokenLastRefreshDate is not set here.
     */
    public void setOidcTokenResponse(Map<String, Object> tokenResponse){

        setToken((String)tokenResponse.get("access_token"));

        // A refresh token is replaced only when the response contains one, so an earlier refresh
        // token survives a response that omits it.
        if(tokenResponse.containsKey("refresh_token")){
            setRefreshToken((String)tokenResponse.get("refresh_token"));
        }

        long expiresIn;
        Object tokenExpiresIn = tokenResponse.get("expires_in");
        // expires_in may arrive as a number or as a numeric string. Any other type fails the
        // String cast, and a missing value reaches Long.parseLong(null), which throws
        // NumberFormatException.
        if(tokenExpiresIn instanceof Number){
            expiresIn = ((Number)tokenExpiresIn).longValue();
        }else{
            expiresIn = Long.parseLong((String)tokenExpiresIn);
        }
        // expires_in is in seconds and is turned into an absolute UTC time in milliseconds.
        // Example: 3600 gives now + 3,600,000.
        long expiryDate = DateTime.now(DateTimeZone.UTC).getMillis() + (expiresIn * 1000);
        setTokenExpiryDate(expiryDate);
    }

    public void signOut(){
        this.refreshToken = null;
        this.token = null;
        this.tokenExpiryDate = null;
        this.tokenLastRefreshDate = null;
        this.username = null;
        this.password = null;
        // The expired flag is not reset here, but with no expiry date the next getExpired returns
        // false.
        this.stale = false;
        this.properties = null;

        updateSignedIn();
    }

    public boolean getSignedIn(){
        updateSignedIn();
        return this.signedIn;
    }

    public boolean getExpired(){
        updateExpired();
        return this.expired;
    }

    public void updateSignedIn(){
        // Signed in means any of username, token or password is set, or properties holds at least
        // one entry. A refresh token alone does not count.
        this.signedIn = this.username != null || this.getToken() != null || (this.getProperties() != null && !this.getProperties().isEmpty()) || this.getPassword() != null;
    }

    protected void updateExpired(){
        if(tokenExpiryDate != null){
            // 300000 ms is a five-minute margin: a token counts as expired once it is within five
            // minutes of its expiry. Example: expiry at 12:00 and now 11:56 gives 12:01 >= 12:00,
            // so it is expired.
            expired = (DateTime.now(DateTimeZone.UTC).getMillis() + 300000) >= tokenExpiryDate;
        }else{
            expired = false;
        }
    }

    public boolean getStale(){
        return this.stale;
    }
    public void setStale(boolean stale){
        this.stale = stale;
    }

    /**
     * The value lasts only until the next getExpired call, which overwrites it from
     * tokenExpiryDate.
     */
    public void setExpired(boolean expired){
        this.expired = expired;
    }

    /**
     * Gets username
     * @return The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets username
     * @param username The username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets password
     * @return The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets password
     * @param password The password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets token
     * @return The token
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets token
     * @param token The token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Gets tokenExpiryDate
     * @return The tokenExpiryDate
     */
    public Long getTokenExpiryDate() {
        return tokenExpiryDate;
    }

    /**
     * Sets tokenExpiryDate
     * @param tokenExpiryDate The tokenExpiryDate
     */
    public void setTokenExpiryDate(Long tokenExpiryDate) {
        this.tokenExpiryDate = tokenExpiryDate;
    }

    /**
     * Gets tokenLastRefreshDate
     * @return The tokenLastRefreshDate
     */
    public Long getTokenLastRefreshDate() {
        return tokenLastRefreshDate;
    }

    /**
     * Sets tokenLastRefreshDate
     * @param tokenLastRefreshDate The tokenLastRefreshDate
     */
    public void setTokenLastRefreshDate(Long tokenLastRefreshDate) {
        this.tokenLastRefreshDate = tokenLastRefreshDate;
    }

    /**
     * Gets refreshToken
     * @return The refreshToken
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Sets refreshToken
     * @param refreshToken The refreshToken
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Gets properties
     * @return The properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Sets properties
     * @param properties The properties
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
