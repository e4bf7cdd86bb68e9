// Stand-in for the framework library: the base of a module that forwards messages out of the
// platform.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ForwarderModule {
    private static final Logger logger = LoggerFactory.getLogger(ForwarderModule.class);

    private final Source<Message> source;
    private int exitStatus;

    protected ForwarderModule(final Settings settings, final Source<Message> source) {
        this.source = source;
    }

    public void init() throws Exception {
    }

    /**
     * The application's statistics, shared with its status module.
     */
    protected Map<String, Object> statistics() {
        return ApplicationStatusModule.statistics;
    }

    /**
     * Logs the reason and keeps the status, which run() returns once the module stops.
     */
    protected void initiateExit(final int status, final String format, final Object... args) {
        logger.error(String.format(format, args));
        exitStatus = status;
    }

    protected abstract void forward(MessageBatch msg) throws InterruptedException;

    protected abstract void forward(MessageList messageList) throws InterruptedException;

    protected abstract void forward(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException;

    protected abstract void forward(Collection<Map<String, Object>> data, Map<String, Object> meta) throws InterruptedException;

    /**
     * Forwards each message until the source ends or the module is interrupted, and returns the
     * exit status, 0 unless initiateExit set one.
     */
    public int run() throws Exception {
        try {
            Message msg;
            while ((msg = source.take()) != null) {
                if (msg instanceof MessageBatch) {
                    forward((MessageBatch)msg);
                } else if (msg instanceof MessageList) {
                    forward((MessageList)msg);
                } else if (msg.getData() instanceof Map) {
                    forward(Message.<Map<String, Object>>cast(msg.getData()), msg.getMeta());
                } else {
                    forward(Message.<Collection<Map<String, Object>>>cast(msg.getData()), msg.getMeta());
                }
            }
        } catch (InterruptedException e) {
            logger.info("Forwarder stopped.");
        }
        return exitStatus;
    }
}
