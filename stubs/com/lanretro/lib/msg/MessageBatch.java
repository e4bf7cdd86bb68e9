// Stand-in for the framework library: a message holding a list of events that share one meta.
package com.lanretro.lib.msg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageBatch extends Message implements Iterable<Map<String, Object>> {
    private final List<Map<String, Object>> events;

    public MessageBatch(final List<Map<String, Object>> events, final Map<String, Object> meta) {
        super(events, meta);
        this.events = events;
    }

    public int size() {
        return events.size();
    }

    @Override
    public Iterator<Map<String, Object>> iterator() {
        return events.iterator();
    }
}
