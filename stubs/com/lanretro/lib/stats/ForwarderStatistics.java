// Stand-in for the framework library: a forwarder's counters in the application's statistics.
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ForwarderStatistics {
    private final AtomicLong successful = new AtomicLong();

    public ForwarderStatistics(final Settings settings) {
    }

    public void register(final Map<String, Object> statistics) {
        statistics.put("successful", successful);
    }

    public void successful(final int count) {
        successful.addAndGet(count);
    }
}
