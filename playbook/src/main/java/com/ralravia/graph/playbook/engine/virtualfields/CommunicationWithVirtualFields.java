/*
 * Declares a Communication view with extra accessors for all addresses, a date and the underlying
 * Communication, plus VirtualFields support.
 */
package com.ralravia.graph.playbook.engine.virtualfields;

import java.util.List;

import nuix.Address;
import nuix.Communication;

import org.joda.time.DateTime;

public interface CommunicationWithVirtualFields extends Communication, VirtualFields.VirtualFieldsSupport {

    List<Address> getAllAddresses();

    DateTime getDate();

    Communication getCommunication();
}
