// Stand-in for the framework library: the module that answers status requests with the
// application's statistics.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationStatusModule {
    /**
     * One statistics map for the process, filled by the application's modules.
     */
    static final Map<String, Object> statistics = new ConcurrentHashMap<>();

    private final Source<Message> source;
    private final Sink<Message> sink;

    public ApplicationStatusModule(final Settings settings, final Source<Message> source, final Sink<Message> sink) {
        this.source = source;
        this.sink = sink;
    }

    /**
     * Answers each request with the statistics as they are now, until the source ends.
     */
    public void run() throws Exception {
        Message request;
        while ((request = source.take()) != null) {
            sink.put(new Message(new HashMap<>(statistics), request.getMeta()));
        }
    }
}
