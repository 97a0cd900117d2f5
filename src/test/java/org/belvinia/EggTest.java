/*
 * Drives a single egg process directly through its web service. The launch-egg command writes the
 * egg's URL to a file, which the test polls. count then runs one WordCount call through create,
 * configure, run, refresh, kill and clear. The test does this twice on the same egg and expects
 * the process to exit afterwards.
 */
package org.belvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.belvinia.alligator.EggWS;
import org.belvinia.alligator.manager.AnnotatedServices;
import org.belvinia.alligator.service.AnnotatedService;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Execution;
import org.belvinia.alligator.service.Identifier;
import org.belvinia.alligator.service.parameter.MultipleLineTextParameter;
import org.belvinia.alligator.util.Utility;
import org.belvinia.test.WordCount;
import org.junit.Test;

/** An egg hosts one call, is reused after a kill, and ends once cleared. */
public class EggTest {

    private static BigInteger count(final EggWS egg, final String text, final int pause) throws InterruptedException {
        // The directory's name also serves as the execution's identifier.
        final File directory = Utility.createTemporaryDirectory();
        egg.create(new Execution().directory(directory).creation(new Date())
            .identifier(Identifier.create(Configuration.instance().baseURL(), directory.getName()))
            .managerclass(AnnotatedServices.class.getName()).serviceclass(WordCount.class.getName()));
        // The pause is in seconds; multiplying by 1000L keeps the product a long.
        Thread.sleep(pause * 1000L);
        final Description description = AnnotatedService.of(WordCount.class).description();
        MultipleLineTextParameter.of(ExecutionTest.parameter(description, "text")).setValue(text);
        egg.configure(description);
        egg.run();
        egg.refresh();
        // Read after refresh; the cast assumes an integer parameter holds a BigInteger.
        final BigInteger words = (BigInteger) ExecutionTest.parameter(egg.description(), "words").getValue();
        egg.kill();
        // Killing the call removes its execution directory.
        assertFalse(directory.exists());
        egg.clear();
        return words;
    }

    @Test(timeout = 180000)
    public void eggRunsACallIsReusedAndEnds() throws Exception {
        final File urlfile = File.createTempFile("egg-url", ".txt", Configuration.instance().temporaryDirectory());
        final Process process = new ProcessBuilder("./alligatord", "launch-egg", urlfile.getPath())
            .redirectErrorStream(true).redirectOutput(new File("target/egg-test.log")).start();
        // createTempFile leaves the file empty, so a non-zero length means the egg has written its
        // URL.
        while (urlfile.length() == 0)
            Thread.sleep(100);
        final EggWS egg = Client.local().make(EggWS.class, new URL(Files.readString(urlfile.toPath()).trim()));
        // 'one two' counts as 2 words.
        assertEquals(BigInteger.valueOf(2), count(egg, "one two", 0));
        // The pool clears an egg again when it takes it: no earlier time-out ends the next call.
        egg.clear();
        assertEquals(BigInteger.valueOf(1), count(egg, "one", 65));
        // After the second call is cleared, the egg process exits on its own within 100 seconds.
        assertTrue(process.waitFor(100, TimeUnit.SECONDS));
    }
}
