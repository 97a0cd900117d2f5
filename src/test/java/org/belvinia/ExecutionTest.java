/*
 * Exercises the execution web service against the shared test server with the WordCount and
 * Sleeper test services. The tests cover refusing bad calls, running a call to its end, reading
 * examples, updating and killing a running call, and recording failures. The static helpers
 * service and parameter look up descriptions and parameters by name, and other test classes reuse
 * them.
 */
package org.belvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.belvinia.alligator.ExecutionWS;
import org.belvinia.alligator.Services;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Example;
import org.belvinia.alligator.service.Identifier;
import org.belvinia.alligator.service.Parameter;
import org.belvinia.alligator.service.Parameter.Direction;
import org.belvinia.alligator.service.parameter.IntegerParameter;
import org.belvinia.alligator.service.parameter.MultipleLineTextParameter;
import org.belvinia.alligator.service.parameter.SingleLineTextParameter;
import org.belvinia.test.Sleeper;
import org.belvinia.test.WordCount;
import org.junit.BeforeClass;
import org.junit.Test;

/** Services run through the execution web service, each call in an egg. */
public class ExecutionTest {

    /**
     * Set once in start and shared by every test.
     */
    private static ExecutionWS execution;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        execution = Client.local().execution();
    }

    /**
     * Matches a description whose identifier equals the class's full name; get throws
     * NoSuchElementException when none does, which callers polling a starting server rely on.
     */
    public static Description service(final ExecutionWS execution, final Class<?> type) {
        return Arrays.stream(execution.getAvailableServices())
            .filter(d -> d.identifier().equals(type.getName())).findFirst().get();
    }

    /**
     * Returns the first parameter with that name, or throws NoSuchElementException.
     */
    public static Parameter<?> parameter(final Description description, final String name) {
        return Arrays.stream(description.parameters())
            .filter(p -> p.getName().equals(name)).findFirst().get();
    }

    @Test(timeout = 120000)
    public void callWaitAndReadTheState() throws Exception {
        final Description description = service(execution, WordCount.class);
        try {
            // The text parameter is still unset here, and the refusal comes back as an
            // IllegalArgumentException naming that parameter.
            execution.asynchronousCall(description);
            fail("an unset input parameter is refused");
        }
        catch (final IllegalArgumentException e) {
            assertEquals("Input parameter 'text' is not set.", e.getMessage());
        }
        // Calls the first leaf manager of the in-JVM server directly, bypassing the web service,
        // with a description naming a class no manager serves.
        final Services local = Arrays.stream(Alligator.server().managers()).filter(Services::isLeaf).findFirst().get();
        try {
            local.asynchronousCall(Description.empty(Object.class));
            fail("an unknown service is refused");
        }
        catch (final IllegalArgumentException e) {
            assertEquals("Service 'java.lang.Object' does not exist, or is not available.", e.getMessage());
        }
        MultipleLineTextParameter.of(parameter(description, "text")).setValue("one two three");
        final Identifier identifier = execution.asynchronousCall(description);
        assertTrue(execution.handles(identifier));
        // Blocks until the call ends, so isFinished and the state below see the final result.
        execution.wait(identifier);
        assertTrue(execution.isFinished(identifier));
        final Description state = execution.getCurrentState(identifier);
        // 'one two three' gives 3 words.
        assertEquals(BigInteger.valueOf(3), IntegerParameter.of(parameter(state, "words")).getValue());
        final String[] errors = execution.getErrors(identifier);
        // Both null and an empty array count as no errors.
        assertTrue(errors == null || errors.length == 0);
        // Polls the captured messages for up to 10 seconds.
        assertTrue(TestServer.logged("INFO   : Starting command", 10));
    }

    @Test(timeout = 120000)
    public void examplesCarryTheirValues() {
        final Example[] examples = execution.getExamples(service(execution, WordCount.class));
        // WordCount offers exactly one example, named 'two words', whose text is preset.
        assertEquals(1, examples.length);
        assertEquals("two words", examples[0].name());
        assertEquals("hello world",
            MultipleLineTextParameter.of(parameter(examples[0].description(), "text")).getValue());
    }

    @Test(timeout = 120000)
    public void updateThenKill() throws Exception {
        final Description description = service(execution, Sleeper.class);
        // Sixty seconds keeps the call running through the update and the kill.
        IntegerParameter.of(parameter(description, "seconds")).setValue(BigInteger.valueOf(60));
        final Identifier identifier = execution.asynchronousCall(description);
        // The current state is the base of the update, so every other parameter keeps its value.
        final Description changed = execution.getCurrentState(identifier);
        SingleLineTextParameter.of(parameter(changed, "label")).setValue("second");
        execution.update(identifier, changed);
        final Description state = execution.getCurrentState(identifier);
        assertEquals("second", parameter(state, "label").getValue());
        // One update leaves the updates parameter at 1.
        assertEquals(BigInteger.ONE, parameter(state, "updates").getValue());
        assertFalse(execution.isFinished(identifier));
        execution.kill(identifier);
        // After a kill, the execution no longer handles the identifier.
        assertFalse(execution.handles(identifier));
    }

    @Test(timeout = 120000)
    public void failedCallsAreErrors() throws Exception {
        final Description description = service(execution, Sleeper.class);
        // A negative duration makes the call fail, which shows as exactly one error.
        IntegerParameter.of(parameter(description, "seconds")).setValue(BigInteger.valueOf(-1));
        final Identifier identifier = execution.asynchronousCall(description);
        execution.wait(identifier);
        assertEquals(1, execution.getErrors(identifier).length);

        // A parameter that the service lacks fails its configuration; the execution still answers.
        description.parameters(ArrayUtils.add(description.parameters(),
            IntegerParameter.create("unknown", null, Direction.IN).withDefault(BigInteger.ONE)));
        final Identifier failed = execution.asynchronousCall(description);
        execution.wait(failed);
        // The failed configuration still leaves a readable state named 'sleeper'; the kill then
        // releases the execution.
        assertEquals("sleeper", execution.getCurrentState(failed).name());
        execution.kill(failed);
    }
}
