// Stand-in for the framework library: string helpers.
package com.lanretro.lib.util;

public final class Strings {
    private Strings() {}

    public static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }
}
