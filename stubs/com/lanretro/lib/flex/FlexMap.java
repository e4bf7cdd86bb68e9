// Stand-in for the framework library: typed and required reads of a module's settings.
package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;

import java.util.Map;

public final class FlexMap {
    private final Map<String, Object> values;

    private FlexMap(final Map<String, Object> values) {
        this.values = values;
    }

    public static FlexMap over(final Settings settings) {
        return new FlexMap(settings);
    }

    public String getString(final String key, final String def) {
        final Object value = values.get(key);
        return (value == null) ? def : value.toString();
    }

    public String getRequiredStringNonEmpty(final String key) {
        final String value = getString(key, "");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Missing required setting: " + key);
        }
        return value;
    }

    /**
     * A number, or a string holding one.
     */
    public int getInteger(final String key, final int def) {
        final Object value = values.get(key);
        if (value == null) {
            return def;
        } else if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Setting " + key + " is not a number: " + value, e);
        }
    }

    public int getPositiveInteger(final String key, final int def) {
        final int value = getInteger(key, def);
        if (value <= 0) {
            throw new IllegalArgumentException("Setting " + key + " must be positive: " + value);
        }
        return value;
    }
}
