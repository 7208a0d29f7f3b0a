package com.mm.rifle.http;

import java.util.regex.Pattern;

/**
 * Tells an address literal from a host name.
 */
public class HostUtil {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Matches any run of hex digits, colons and dots that holds a colon, such as "::1" or
     * "fe80::1".
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /**
     * True for an IPv4 dotted quad or an IPv6 literal, with or without the brackets of a URL.
     */
    public static boolean isIpAddress(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        // Brackets are stripped only as a pair, so "[::1" stays as it is and does not match.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return IPV4.matcher(host).matches() || IPV6.matcher(host).matches();
    }
}
