/*
 * Sends message batches to a syslog receiver over one TCP connection, one line per event. forward
 * opens the socket lazily, and write encodes every event of the batch and flushes once. On failure
 * the socket is closed and the same batch is retried after a backoff pause. Each line is a
 * timestamp and host prefix followed by the record CommonEventFormat builds in a buffer the
 * instance reuses. The socket and that buffer are per-instance state kept across batches.
 */
package com.lanretro.dx.syslog;

import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Localhost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogCefForwarderModule extends ForwarderModule {
    private static final Logger logger = LoggerFactory.getLogger(SyslogCefForwarderModule.class);

    private final ForwarderStatistics stats;
    private final String host;
    private final int port;
    private final InetSocketAddress address;
    /**
     * Null while disconnected; the next pass of forward reconnects.
     */
    private Socket socket;
    private final int timeout;
    /**
     * Passed to CommonEventFormat, where it controls the fallback header name.
     */
    private final int translate;
    /**
     * Reused for every event; encode clears it first.
     */
    private final StringBuilder sb = new StringBuilder(8192);
    private final RetryHelper retryHelper;
    private final String vendor;

    /**
     * Reads settings once: host is required, port defaults to 514, timeout defaults to 5000 ms,
     * and translate defaults to no translation. The address is built here and reused on every
     * reconnect.
     */
    public SyslogCefForwarderModule(final Settings settings, final Source<Message> source) {
        super(settings, source);
        this.stats = new ForwarderStatistics(settings);
        final FlexMap config = FlexMap.over(settings);

        vendor = config.getString("vendor", "Symantec");
        host = config.getRequiredStringNonEmpty("host");
        port = config.getInteger("port", 514);
        timeout = config.getPositiveInteger("timeout", 5000);
        translate = config.getInteger("translate", CommonEventFormat.TranslateNone);

        address = new InetSocketAddress(host, port);

        retryHelper = RetryHelper.builder().standardSettings(config).build();
    }

    @Override
    public void init() throws Exception {
        super.init();
        // Statistics are registered after the base init.
        stats.register(statistics());
    }

    @Override
    protected void forward(final MessageBatch msg) throws InterruptedException {
        // The backoff starts on this batch's first failure and advances across its retries, so
        // each new batch begins with a fresh one.
        RetryHelper.Backoff backoff = null;

        while (true) {
            try {
                // A socket is opened again after each closeSocket, with the connect bounded by the
                // timeout in milliseconds.
                if (socket == null) {
                    logger.info("Connecting to {}:{}", host, port);
                    socket = new Socket();
                    socket.connect(address, timeout);
                }
                if (write(msg)) {
                    // The batch is counted only after a full write and flush.
                    stats.successful(msg.size());
                    break;
                }
            } catch (UnknownHostException|ConnectException|NoRouteToHostException e) {
                logger.warn("Failed to connect to {}:{}.\n{}", host, port, e.toString());
            } catch (SocketException exception) {
                // Other socket errors end the module with exit code 2. The connect and route
                // errors caught above extend SocketException, so that catch must stay first.
                initiateExit(2, "Invalid configuration: %s:%d.", host, port);
                throw new InterruptedException();
            } catch (IOException e) {
                logger.warn("Unable to connect to {}:{}.\n{}", host, port, e.toString());
            }
            // Every failure reaches here: the socket is dropped, so the next pass reconnects and
            // sends the whole batch again.
            closeSocket();
            if (backoff == null)
                backoff = retryHelper.newBackoff();
            final long pause = backoff.nextPauseMillis();
            logger.warn("Will retry to connect to {}:{} in {}s", host, port, TimeUnit.MILLISECONDS.toSeconds(pause));
            Thread.sleep(pause);
            // TODO: need exit notification here
            // TODO: keep reference to current message batch.
        }
    }

    /**
     * Only batch forwarding is supported; the other entry points throw.
     */
    @Override
    protected void forward(final Collection<Map<String, Object>> data, final Map<String, Object> meta) {
        throw new UnsupportedOperationException("forward collection not supported");
    }

    @Override
    protected void forward(MessageList messageList) {
        throw new UnsupportedOperationException("forward message list not supported");
    }

    @Override
    protected void forward(final Map<String, Object> data, final Map<String, Object> meta) {
        throw new UnsupportedOperationException("forward single event not supported");
    }

    /**
     * Returns false instead of throwing on I/O errors, so forward can retry. Each event becomes
     * one UTF-8 line ending in '\n', with one flush per batch.
     */
    private boolean write(final MessageBatch msg) {
        if (logger.isDebugEnabled())
            logger.debug("Sending message batch of size {}", msg.size());
        try {
            final OutputStream os = socket.getOutputStream();
            for (Map<String, Object> event : msg) {
                os.write(encode(event).getBytes(StandardCharsets.UTF_8));
                os.write('\n');
            }
            os.flush();
            return true;
        } catch (IOException e) {
            logger.warn("Failed to send data to {}:{}.\n{}", host, port, e.toString());
        }
        return false;
    }

    /**
     * Month names are in English whatever the default locale. There is no year or zone, for
     * example "Mar 03 09:05:00".
     */
    private final static DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("MMM dd HH:mm:ss", Locale.ENGLISH);

    private String encode(final Map<String, Object> event) {
        sb.setLength(0);
        TIMESTAMP_FORMATTER.formatTo(ZonedDateTime.now(), sb); // e.g.: Mar 13 12:22:31
        // The timestamp uses the system default zone. The prefix ends without a space because the
        // CEF header brings its own leading space.
        sb.append(' ').append(Localhost.hostname);
        return CommonEventFormat.encode(translate, vendor, event, sb).toString();
    }

    // TODO: use CloseUtils
    private void closeSocket() {
        // Close errors are only logged, and socket is cleared in every case so forward reconnects.
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                logger.warn("Socket close error.", ex);
            }
            socket = null;
        }
    }
}
