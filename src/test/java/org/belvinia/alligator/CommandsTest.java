/*
 * Runs the command-line entry points in this JVM against the shared test server. run captures
 * their output by swapping System.out and System.err for buffers, and restores both even when the
 * command throws. The tests cover the information lines, listing and killing executions, and the
 * three refresh commands as seen in logged messages. They also cover the usage report sent to a
 * local HTTP server while the configuration file is edited and reread.
 */
package org.belvinia.alligator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.belvinia.Client;
import org.belvinia.Configuration;
import org.belvinia.ExecutionTest;
import org.belvinia.TestServer;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Identifier;
import org.belvinia.alligator.service.parameter.IntegerParameter;
import org.belvinia.test.Sleeper;
import org.junit.BeforeClass;
import org.junit.Test;

/** The command-line clients against a running server, and its watchers. */
public class CommandsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Like Runnable, but lets a command's main throw checked exceptions.
     */
    private interface Main {
        void run() throws Exception;
    }

    /** Standard output and error of a command. */
    private static String[] run(final Main main) throws Exception {
        final PrintStream out = System.out, err = System.err;
        final ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush is on; output from any thread printing during the command also lands in the
        // buffers.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            main.run();
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Decoded with the platform's default charset.
        return new String[] { o.toString(), e.toString() };
    }

    @Test
    public void informationPrintsItsSixLines() throws Exception {
        final String[] lines = run(() -> Information.main(new String[0]))[0].split("\n");
        assertEquals(6, lines.length);
        assertEquals("hostname: " + Configuration.instance().hostname(), lines[0]);
        // 'cpu #:' has no space before the count.
        assertEquals("cpu #:" + Runtime.getRuntime().availableProcessors(), lines[1]);
        // Memory and uptime must be positive whole numbers with no leading zero.
        assertTrue(lines[2].matches("memory \\(bytes\\): [1-9][0-9]*"));
        assertTrue(lines[3].matches("uptime \\(ms\\): [1-9][0-9]*"));
        assertTrue(lines[4].matches("# of running services: [0-9]+"));
    }

    @Test(timeout = 120000)
    public void executionsListsThemAndKillGoesOnAfterABadIdentifier() throws Exception {
        final Description sleeper = ExecutionTest.service(Client.local().execution(), Sleeper.class);
        // A 60-second Sleeper stays running, so it appears in the listing.
        IntegerParameter.of(ExecutionTest.parameter(sleeper, "seconds")).setValue(BigInteger.valueOf(60));
        final Identifier identifier = Client.local().execution().asynchronousCall(sleeper);
        final String line = List.of(run(() -> Executions.main(new String[0]))[0].split("\n")).stream()
            .filter(l -> l.startsWith("'" + identifier + "' ")).findFirst().get();
        // The line holds two quoted words without spaces, some text, then 'not set' in quotes.
        assertTrue(line.matches("'\\S+' '\\S+' .+ 'not set'"));

        // Takes the identifier from between the leading quote and the first quote-space.
        final String id = line.substring(1, line.indexOf("' "));
        // The bad identifier comes first, so the real one is killed only if Kill goes on after an
        // error.
        final String[] output = run(() -> Kill.main(new String[] { "not an identifier", id }));
        assertTrue(output[1].startsWith("Cannot kill task 'not an identifier', because: "));
        // Exactly one error line: only the bad identifier failed.
        assertEquals(1, output[1].split("\n").length);
        assertFalse(Client.local().execution().handles(identifier));
    }

    @Test
    public void refreshCommandsReturnAndTheServerRefreshes() throws Exception {
        // Messages logged before this point are excluded by the sublist below.
        final int before = TestServer.messages().size();
        run(() -> RefreshConfiguration.main(new String[0]));
        run(() -> RefreshManagers.main(new String[0]));
        run(() -> RefreshServices.main(new String[0]));
        final List<String> logged = TestServer.messages().subList(before, TestServer.messages().size());
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("Configuration read from")));
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("Reloading all org.belvinia.alligator.Services")));
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("Reloading all org.belvinia.alligator.service.BinaryService")));
    }

    @Test(timeout = 120000)
    public void usageIsSentWhileTheEditedConfigurationAllowsIt() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        // Port 0 gives a free port; the handler records each query and answers 204 with no body.
        final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        // The received query is then only the parameters appended after '?'.
        final String url = "http://localhost:" + http.getAddress().getPort() + "/usage?";
        final File file = new File(Configuration.instance().configurationDirectory(), "alligator.properties");
        final String configuration = Files.readString(file.toPath());
        try {
            run(() -> Usage.main(new String[] { url }));
            assertEquals(1, received.size());
            assertTrue(received.get(0).matches(
                "hostname=" + Configuration.instance().hostname() + "&running=\\d+&ended=\\d+&uptime=\\d+"));

            // Relies on the file holding the exact text alligator.send.usage=true; the loop waits
            // until the configuration rereads the changed file on its own.
            Files.writeString(file.toPath(), configuration.replace("alligator.send.usage=true", "alligator.send.usage=false"));
            while (Configuration.instance().sendUsage())
                Thread.sleep(200);
            run(() -> Usage.main(new String[] { url }));
            // Still one: with sending off, no request arrives.
            assertEquals(1, received.size());
        }
        finally {
            // Restores the file and waits until the configuration sees sending switched on again.
            Files.writeString(file.toPath(), configuration);
            while (!Configuration.instance().sendUsage())
                Thread.sleep(200);
            http.stop(0);
        }
    }
}
