// Stand-in for the framework library: a message made of other messages.
package com.lanretro.lib.msg;

import java.util.List;
import java.util.Map;

public class MessageList extends Message {
    public MessageList(final List<Message> messages, final Map<String, Object> meta) {
        super(messages, meta);
    }
}
