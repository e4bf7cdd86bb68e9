// Stand-in for the framework library: facts about this machine.
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Localhost {
    /**
     * This machine's host name.
     */
    public static final String hostname = lookupHostname();

    private Localhost() {}

    private static String lookupHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
