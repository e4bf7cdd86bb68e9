package com.lanretro.dx.syslog;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts the forwarder outside the platform: standard input stands in for its event queue, one
 * JSON value a line (an array of events is one batch), and standard output for its status
 * channel.
 *
 * Usage: java -jar syslog-cef-forwarder.jar settings.json &lt; events.jsonl
 */
public final class Main {
    private static final ObjectMapper mapper = new ObjectMapper();

    private Main() {}

    public static void main(final String[] args) throws Exception {
        // The only argument is the settings file, a JSON object; without it args[0] throws before
        // anything runs.
        final Settings settings = new Settings(mapper.readValue(new File(args[0]), new TypeReference<Map<String, Object>>() {}));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.exit(run(settings, in, System.out));
    }

    /**
     * Forwards the events read from in until it ends, then prints the status to out, and returns
     * the forwarder's exit status.
     */
    static int run(final Settings settings, final BufferedReader in, final PrintStream out) throws Exception {
        // The source reads one line per take, so the forwarder stops when the input ends.
        final SyslogCefForwarderModule forwarder = new SyslogCefForwarderModule(settings, () -> nextMessage(in));
        forwarder.init();
        final int status = forwarder.run();

        // One empty request, answered only after the forwarder has finished, so the count covers
        // every event; after it the source gives null and the status module ends.
        final Iterator<Message> requests = List.of(new Message(Map.of(), Map.of())).iterator();
        new StatusModule(settings, () -> requests.hasNext() ? requests.next() : null,
            answer -> out.println(Json.mapToString(Message.cast(answer.getData())))).run();
        return status;
    }

    private static Message nextMessage(final BufferedReader in) throws IOException {
        final String line = in.readLine();
        if (line == null) {
            return null;
        }
        final Object value = mapper.readValue(line, Object.class);
        // A JSON array becomes a batch of events; any other value becomes a plain message. Each
        // message gets its own meta map.
        return (value instanceof List) ? new MessageBatch(Message.cast(value), new HashMap<>()) : new Message(value, new HashMap<>());
    }
}
