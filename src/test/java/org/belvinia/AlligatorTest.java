/*
 * Checks the server from three sides. The in-JVM test server must publish its services and load
 * both managers. The alligatord script must print information and filtered console logs. Its exit
 * command must stop a separately started server along with the egg processes that server spawned.
 * The exit test writes its own configuration directory with fresh ports, so its child server does
 * not collide with the shared test server.
 */
package org.belvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.belvinia.alligator.ExecutionWS;
import org.belvinia.alligator.Formatter;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.parameter.IntegerParameter;
import org.belvinia.test.Sleeper;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's start and stop, and its console logs. */
public class AlligatorTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared server once per JVM; later calls from other test classes return at
        // once.
        TestServer.start();
    }

    @Test
    public void startPublishesTheServicesAndLoadsTheManagers() throws Exception {
        assertEquals(Configuration.instance().hostname(), Client.local().information().hostname());
        // Only checks that the administration service answers without an exception.
        Client.local().administration().executions();
        assertEquals("Aggregator of services managers", Client.local().execution().getName());
        // Each check polls the captured messages for up to one second.
        assertTrue(TestServer.logged("Add org.belvinia.alligator.manager.Dispatcher as org.belvinia.alligator.Services", 1));
        assertTrue(TestServer.logged("Add org.belvinia.alligator.manager.AnnotatedServices as org.belvinia.alligator.Services", 1));
    }

    @Test(timeout = 120000)
    public void consoleLogsKeepOnlyTheirRecordsOnePaddedLineEach() throws Exception {
        final Process process = new ProcessBuilder("./alligatord", "information").start();
        final String out = new String(process.getInputStream().readAllBytes());
        // Strips ANSI colour escapes (an escape, '[', digits or semicolons, then 'm'), so the text
        // compares as plain words.
        final String err = new String(process.getErrorStream().readAllBytes()).replaceAll("\u001B\\[[0-9;]*m", "");
        assertEquals(0, process.waitFor());
        assertTrue(out.startsWith("hostname: " + Configuration.instance().hostname() + "\ncpu #:"));
        assertTrue(err.contains("CONFIG : Configuration read from "));
        assertFalse(err.contains("Creating Service"));
        final LogRecord record = new LogRecord(Level.INFO, "{0} words");
        record.setParameters(new Object[] { 3 });
        // The format fills {0} with 3 and pads INFO to the width of CONFIG, so the colons of every
        // level line up.
        assertTrue(new Formatter().format(record).contains("INFO   : 3 words"));
    }

    @Test(timeout = 180000)
    public void exitEndsTheServerAndItsEggs() throws Exception {
        final File directory = Files.createTempDirectory(new File("target").toPath(), "exit").toFile();
        final Properties properties = new Properties();
        properties.load(Files.newInputStream(
            new File(Configuration.instance().configurationDirectory(), "alligator.properties").toPath()));
        final int port = TestServer.freePort();
        properties.setProperty("alligator.administration.url", "http://localhost:" + TestServer.freePort() + "/a");
        properties.setProperty("alligator.information.url", "http://localhost:" + TestServer.freePort() + "/i");
        properties.setProperty("alligator.services.url", "http://localhost:" + port + "/e");
        try (OutputStream out = new FileOutputStream(new File(directory, "alligator.properties"))) {
            properties.store(out, null);
        }
        final ProcessBuilder builder = new ProcessBuilder("./alligatord", "start")
            .redirectErrorStream(true).redirectOutput(new File(directory, "server.log"));
        // The child reads the properties written above through the alligator.configuration
        // property, not the shared test configuration.
        builder.environment().put("ALLIGATOR_OPTS", "-Dalligator.configuration=" + directory);
        final Process server = builder.start();
        final ExecutionWS execution = Client.local().make(ExecutionWS.class, new URL("http://localhost:" + port + "/e"));
        Description sleeper = null;
        // Polls every 500 ms until the child server answers and lists Sleeper; the lookup throws
        // while the server is not up, and the test timeout bounds the wait.
        while (sleeper == null) {
            try {
                sleeper = ExecutionTest.service(execution, Sleeper.class);
            }
            catch (final Exception e) {
                Thread.sleep(500);
            }
        }
        // Sixty seconds keeps the call running while the exit command is sent.
        IntegerParameter.of(ExecutionTest.parameter(sleeper, "seconds")).setValue(BigInteger.valueOf(60));
        execution.asynchronousCall(sleeper);
        // Child processes are listed now, while the server still runs, so their ends can be
        // awaited after exit.
        final List<ProcessHandle> eggs = server.descendants().collect(Collectors.toList());
        assertFalse(eggs.isEmpty());

        // Reusing the builder keeps the environment, hence the child configuration, and replaces
        // only the command and the output file.
        final Process exit = builder.command("./alligatord", "exit").redirectOutput(new File(directory, "exit.log")).start();
        assertTrue(exit.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, exit.exitValue());
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        // Each egg must end within 60 seconds, or get times out.
        for (final ProcessHandle egg : eggs)
            assertTrue(egg.onExit().get(60, TimeUnit.SECONDS) != null);
    }
}
