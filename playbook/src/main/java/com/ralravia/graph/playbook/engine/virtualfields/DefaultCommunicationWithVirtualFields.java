/*
 * Wraps a Communication that may be null and delegates to it. When nothing is wrapped, each
 * address getter returns an empty list and the date is null. getAllAddresses concatenates from,
 * to, cc, bcc and delegates in that order, and getDate returns the same value as getDateTime.
 * Equality and hash depend only on the wrapped Communication.
 */
package com.ralravia.graph.playbook.engine.virtualfields;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import nuix.Address;
import nuix.Communication;

import org.joda.time.DateTime;

public class DefaultCommunicationWithVirtualFields implements CommunicationWithVirtualFields {
    private final Communication communication;

    @Override
    public List<Address> getAllAddresses() {
        // Duplicates across the five lists are kept; Guava's builder rejects null elements, so a
        // null entry inside any list would throw NullPointerException.
        return ImmutableList.<Address>builder()
                .addAll(getFrom())
                .addAll(getTo())
                .addAll(getCc())
                .addAll(getBcc())
                .addAll(getDelegates())
                .build();
    }

    @Override
    public DateTime getDate() {
        return getDateTime();
    }

    @Nullable
    @Override
    public DateTime getDateTime() {
        return communication == null ? null : communication.getDateTime();
    }

    @Override
    public List<Address> getFrom() {
        // Optional.map also turns a null list from the wrapped communication into the empty list,
        // so these getters never return null.
        return Optional.ofNullable(communication)
                .map(Communication::getFrom)
                .orElse(ImmutableList.of());
    }

    @Override
    public List<Address> getTo() {
        return Optional.ofNullable(communication)
                .map(Communication::getTo)
                .orElse(ImmutableList.of());
    }

    @Override
    public List<Address> getCc() {
        return Optional.ofNullable(communication)
                .map(Communication::getCc)
                .orElse(ImmutableList.of());
    }

    @Override
    public List<Address> getBcc() {
        return Optional.ofNullable(communication)
                .map(Communication::getBcc)
                .orElse(ImmutableList.of());
    }

    @Override
    public List<Address> getDelegates() {
        return Optional.ofNullable(communication)
                .map(Communication::getDelegates)
                .orElse(ImmutableList.of());
    }

    /**
     * Equality depends only on the wrapped communication, so any CommunicationWithVirtualFields
     * wrapping an equal one compares equal. hashCode is derived from the wrapped communication to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof CommunicationWithVirtualFields)) {
            return false;
        }

        final CommunicationWithVirtualFields that = (CommunicationWithVirtualFields) o;

        return Objects.equals(communication, that.getCommunication());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null communication, which matches equals, where two
        // instances wrapping null compare equal.
        return Objects.hashCode(communication);
    }

    /**
     * Accepts null; every getter above handles that case.
     */
    public DefaultCommunicationWithVirtualFields(Communication communication) {
        this.communication = communication;
    }

    @Override
    public Communication getCommunication() {
        return this.communication;
    }
}
