package com.ralravia.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Filter for user notices. A null or empty set filters nothing (see isValid); dates are epoch
 * milliseconds and may be null; count caps the number of notices returned.
 */
public class UserNoticeQueryFilter implements Serializable {
    @Schema(description = "User IDs")
    private Set<String> userIds;
    @Schema(description = "Legal Hold IDs")
    private Set<String> legalHoldIds;
    @Schema(description = "Client IDs")
    private Set<String> clientIds;
    @Schema(description = "Matter IDs")
    private Set<String> matterIds;
    @Schema(description = "Notice Types")
    private Set<NoticeType> types;
    @Schema(description = "Notice State Filter")
    private UserNoticeStateFilter stateFilter;
    /**
     * Unlike every other field this is a primitive, so it is 0 when never set and can never be
     * null.
     */
    @Schema(description = "Maximum Count", example = "50")
    private int count;
    /**
     * Epoch milliseconds, as is beforeDate: 1641034800000 ms is 1,641,034,800 seconds after
     * 1970-01-01 UTC.
     */
    @Schema(description = "Sent after (Epoch)", example = "1641034800000")
    private Long afterDate;
    @Schema(description = "Sent before (Epoch)", example = "1641034800000")
    private Long beforeDate;

    public Set<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }

    public Set<String> getLegalHoldIds() {
        return legalHoldIds;
    }

    public void setLegalHoldIds(Set<String> legalHoldIds) {
        this.legalHoldIds = legalHoldIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getMatterIds() {
        return matterIds;
    }

    public void setMatterIds(Set<String> matterIds) {
        this.matterIds = matterIds;
    }

    public Set<NoticeType> getTypes() {
        return types;
    }

    public void setTypes(Set<NoticeType> types) {
        this.types = types;
    }

    public UserNoticeStateFilter getStateFilter() {
        return stateFilter;
    }

    public void setStateFilter(UserNoticeStateFilter stateFilter) {
        this.stateFilter = stateFilter;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Long getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(Long afterDate) {
        this.afterDate = afterDate;
    }

    public Long getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(Long beforeDate) {
        this.beforeDate = beforeDate;
    }

    /**
     * @return true when the filter set is null or empty, or holds the value
     */
    public <T> boolean isValid(Set<T> filterValues, T value) {
        // The null test must come first or isEmpty would throw. It reads no field of this filter,
        // so any of the sets above can be passed. Example: isValid(null, "a") and
        // isValid(emptySet, "a") are true; isValid({"b"}, "a") is false.
        return filterValues == null || filterValues.isEmpty() || filterValues.contains(value);
    }
}
