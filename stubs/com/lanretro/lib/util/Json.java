// Stand-in for the framework library: JSON text of a map, written by Jackson.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public final class Json {
    private static final ObjectMapper mapper = new ObjectMapper();

    private Json() {}

    public static String mapToString(final Map<String, ?> map) {
        try {
            return mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not writable as JSON: " + e.getMessage(), e);
        }
    }
}
