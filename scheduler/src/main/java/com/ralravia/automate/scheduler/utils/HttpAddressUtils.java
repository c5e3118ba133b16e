/*
 * Reports whether an address string is the IPv4 or bracketed IPv6 loopback address, or localhost.
 */
package com.ralravia.automate.scheduler.utils;

public class HttpAddressUtils {
    public static boolean isAddressLocalhost(String address) {
        return address.equals("127.0.0.1") || address.equals("[0:0:0:0:0:0:0:1]")
                || address.equalsIgnoreCase("localhost");
    }
}
