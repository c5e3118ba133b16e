/*
 * Collects the distinct domain parts of the given addresses, skipping any address the pattern does
 * not match.
 */
package com.ralravia.automate.workflow.core.utils.general;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Address;

/**
 * Contains utilities related to email operations.
 */
public class NuixEmailUtils {

    /**
     * The domain is everything after the first "@", with at least one character before it: "a@b@c"
     * gives "b@c". An address with no "@", or one that starts with "@", is skipped.
     */
    private static final transient Pattern domainPattern = Pattern.compile("^[^@]+@(.*)$");

    public static Set<String> getDomains(List<Address> addresses) {
        Set<String> domains = new HashSet<>();

        for (Address address : addresses) {
            String addressString = address.getAddress();
            Matcher matcher = domainPattern.matcher(addressString);

            if (matcher.matches()) {
                domains.add(matcher.group(1));
            }
        }

        return domains;
    }

}
