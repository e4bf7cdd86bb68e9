/*
 * Status module that passes settings, source and sink unchanged to ApplicationStatusModule and
 * adds nothing of its own.
 */
package com.lanretro.dx.syslog;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
    public StatusModule(final Settings settings, final Source<Message> source, final Sink<Message> sink) {
        super(settings, source, sink);
    }
}
