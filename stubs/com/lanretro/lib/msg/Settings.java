// Stand-in for the framework library: a module's settings, a map of setting name to value.
package com.lanretro.lib.msg;

import java.util.HashMap;
import java.util.Map;

public class Settings extends HashMap<String, Object> {
    public Settings(final Map<String, ?> values) {
        super(values);
    }
}
