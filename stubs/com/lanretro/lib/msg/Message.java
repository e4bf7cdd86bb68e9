// Stand-in for the framework library: one message, its data and its meta map.
package com.lanretro.lib.msg;

import java.util.Map;

public class Message {
    private final Object data;
    private final Map<String, Object> meta;

    public Message(final Object data, final Map<String, Object> meta) {
        this.data = data;
        this.meta = meta;
    }

    public Object getData() {
        return data;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    /**
     * Hands a nested value of an event back typed as the caller needs; nested objects arrive as
     * plain maps and lists.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(final Object value) {
        return (T)value;
    }
}
