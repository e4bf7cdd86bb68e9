/*
 * Runs Main.run end to end against syslog receivers on the loopback address. Input comes as JSON
 * lines from a StringReader, and the status output is captured in a byte array. The tests check
 * the forwarded lines, retrying, exit statuses and setting errors. The default locale is set to
 * French in a static block so that the English month names in the prefix check can't come from the
 * locale by chance.
 */
package com.lanretro.dx.syslog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Localhost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MainTest {
    static {
        // A JVM whose default locale is not English, set before the forwarder's formatter exists.
        Locale.setDefault(Locale.FRANCE);
    }

    /**
     * JUnit creates a new instance for each test by default, so each test's captured output starts
     * empty.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private int run(final Map<String, Object> settings, final String input) throws Exception {
        // The PrintStream flushes automatically and writes UTF-8, so out.toString(UTF_8) reads
        // back what was printed.
        return Main.run(new Settings(settings), new BufferedReader(new StringReader(input)), new PrintStream(out, true, UTF_8));
    }

    private static ServerSocket receiver(final int port) throws Exception {
        final ServerSocket receiver = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // accept() gives up after 5 seconds with a SocketTimeoutException, so a test that sends
        // nothing fails instead of hanging.
        receiver.setSoTimeout(5000);
        return receiver;
    }

    private static BufferedReader accept(final ServerSocket receiver) throws Exception {
        return new BufferedReader(new InputStreamReader(receiver.accept().getInputStream(), UTF_8));
    }

    @Test
    void forwardsEachEventAsOnePrefixedLineAndAnswersStatusWithTheCount() throws Exception {
        try (ServerSocket receiver = receiver(0)) {
            // A JSON array is one batch, so its two events arrive as two lines on one connection.
            assertEquals(0, run(Map.of("host", "127.0.0.1", "port", receiver.getLocalPort(), "vendor", "Acme"),
                "[{\"id\":1},{\"id\":2}]\n"));
            // The prefix is a syslog-style timestamp and hostname, followed by the CEF header. Its
            // space before CEF is the leading space that encode writes.
            final String prefix = "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d\\d \\d\\d:\\d\\d:\\d\\d " + Pattern.quote(Localhost.hostname) + " CEF:0\\|Acme\\|";
            final BufferedReader lines = accept(receiver);
            assertTrue(lines.readLine().matches(prefix + ".*\\|act=1 .*"));
            assertTrue(lines.readLine().matches(prefix + ".*\\|act=2 .*"));
        }
        // The status module prints the successful counter after the forwarder has ended, so it
        // already counts both events.
        assertEquals("{\"successful\":2}", out.toString(UTF_8).trim());
    }

    @Test
    void retriesUntilTheReceiverListens() throws Exception {
        final int port;
        // The probe is closed so its port is free but not listening, and the first connection
        // attempts are refused.
        try (ServerSocket probe = receiver(0)) {
            port = probe.getLocalPort();
        }
        final Future<Integer> status = Executors.newSingleThreadExecutor().submit(
            () -> run(Map.of("host", "127.0.0.1", "port", port, "retry_pause", 50), "[{\"id\":1}]\n"));
        Thread.sleep(300);
        // After 300 ms the run is still waiting, so it is retrying rather than failing.
        assertFalse(status.isDone());
        try (ServerSocket receiver = receiver(port)) {
            assertTrue(accept(receiver).readLine().contains("|act=1 "));
        }
        assertEquals(0, status.get(5, TimeUnit.SECONDS));
    }

    @Test
    void unusableAddressEndsTheRunWithStatus2() throws Exception {
        // A failure to connect to the link-local address ends the run with status 2 instead of an
        // exception.
        assertEquals(2, run(Map.of("host", "fe80::1"), "[{\"id\":1}]\n"));
    }

    @Test
    void missingHostFailsNamingIt() {
        // The input is empty, so the only failure possible here is the check on the settings.
        final Exception e = assertThrows(IllegalArgumentException.class, () -> run(Map.of("port", 5514), ""));
        assertTrue(e.getMessage().contains("host"), e.getMessage());
    }

    @Test
    void singleEventIsRefusedByTheForwarder() {
        // A single JSON object becomes a plain Message rather than a batch. The forwarder refuses
        // it with an exception that propagates out of Main.run.
        assertThrows(UnsupportedOperationException.class, () -> run(Map.of("host", "127.0.0.1"), "{\"id\":1}\n"));
    }
}
