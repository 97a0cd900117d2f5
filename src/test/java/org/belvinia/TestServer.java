/*
 * Before starting the server, start rewrites the shared alligator.properties with free ports, so
 * the file on disk matches the running server. A handler on the org.belvinia logger stores each
 * message for logged and messages to search. The started flag and the synchronized start make
 * repeated or concurrent calls from several test classes start only one server.
 */
package org.belvinia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The server of the tests, started once in this JVM on free localhost ports, and stopped with
 * it; it keeps the messages of the org.belvinia loggers.
 */
public final class TestServer {

    private static final Logger LOGGER = Logger.getLogger("org.belvinia");
    /**
     * Copy-on-write, because logging threads add while tests stream over the list or take sublists
     * of it.
     */
    private static final List<String> MESSAGES = new CopyOnWriteArrayList<String>();
    private static boolean started = false;

    private TestServer() {}

    public static synchronized void start() throws IOException {
        if (started)
            return;
        final File file = new File(Configuration.instance().configurationDirectory(), "alligator.properties");
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // The services port serves both the services URL and the base URL of executions.
        final int services = freePort();
        properties.setProperty("alligator.administration.url", "http://localhost:" + freePort() + "/administration");
        properties.setProperty("alligator.information.url", "http://localhost:" + freePort() + "/information");
        properties.setProperty("alligator.services.url", "http://localhost:" + services + "/execution");
        properties.setProperty("alligator.base.url", "http://localhost:" + services + "/executions/");
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "The tests' configuration, with free ports.");
        }
        // The CONFIG level lets records such as the configuration-read message reach the handler.
        LOGGER.setLevel(Level.CONFIG);
        LOGGER.addHandler(new Handler() {
            // getMessage gives the raw message, before parameters are filled in, so searches match
            // the unformatted text.
            @Override public void publish(final LogRecord record) { MESSAGES.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Alligator.server().run();
        // Exits the server when the test JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> Alligator.server().exit()));
        started = true;
    }

    public static List<String> messages() {
        return MESSAGES;
    }

    /** Whether a message holding the text is logged within the given seconds. */
    public static boolean logged(final String text, final int seconds) throws InterruptedException {
        // Polls every 100 ms, seconds × 10 times: 10 seconds gives 100 checks, and 0 seconds
        // returns false without checking.
        for (int i = 0; i < seconds * 10; ++i) {
            if (MESSAGES.stream().anyMatch(m -> m != null && m.contains(text)))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes on return, so the port is free but not
        // reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
