/*
 * Checks that a service compiled and jarred at run time into the configured services directory
 * gets listed by the local execution web service, and that it runs asynchronously and returns its
 * output parameter. The test starts the server and writes the jar. It then polls the service list
 * until the class appears, sets the input on that description, calls it and waits on the returned
 * identifier before reading the result.
 */
package org.belvinia.alligator.manager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

import org.belvinia.Client;
import org.belvinia.Configuration;
import org.belvinia.ExecutionTest;
import org.belvinia.TestServer;
import org.belvinia.alligator.ExecutionWS;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Identifier;
import org.belvinia.alligator.service.parameter.SingleLineTextParameter;
import org.belvinia.test.Jars;
import org.junit.Test;

/** A service jar dropped into the services directory runs without a restart. */
public class ServiceJarTest {

    /**
     * Source of the dropped service: a BinaryService that runs echo with the text parameter and
     * assigns each printed line to the OUT parameter echoed, so a single-line text comes back
     * unchanged.
     */
    private static final String SOURCE = String.join("\n",
        "package dropped;",
        "import org.apache.commons.exec.CommandLine;",
        "import org.belvinia.alligator.service.AnnotatedService;",
        "import org.belvinia.alligator.service.BinaryService;",
        "import org.belvinia.alligator.service.Parameter.Direction;",
        "import org.belvinia.alligator.service.annotation.*;",
        "@Service(name = \"echo\")",
        "public class Echo extends BinaryService {",
        "  @Parameter(name = \"text\") String text;",
        "  @Parameter(name = \"echoed\", direction = Direction.OUT) String echoed;",
        "  @Launch public AnnotatedService.Task launch() {",
        "    return task(new CommandLine(\"echo\").addArgument(text)).out(line -> echoed = line);",
        "  }",
        "}");

    /**
     * The two-minute timeout bounds the polling loop below, which has no other exit if the jar is
     * never listed.
     */
    @Test(timeout = 120000)
    public void droppedJarIsLoadedAndRunsInAnEgg() throws Exception {
        TestServer.start();
        Jars.jar(new File(Configuration.instance().servicesDirectory(), "echo.jar"), "dropped.Echo", SOURCE);
        final ExecutionWS execution = Client.local().execution();
        Optional<Description> echo = Optional.empty();
        // Polls every 200 ms and stops only once a description with identifier dropped.Echo is
        // listed.
        while (echo.isEmpty()) {
            Thread.sleep(200);
            echo = Arrays.stream(execution.getAvailableServices())
                .filter(d -> d.identifier().equals("dropped.Echo")).findFirst();
        }
        // The value is set on the listed description's parameter, so the call carries text =
        // dropped.
        SingleLineTextParameter.of(ExecutionTest.parameter(echo.get(), "text")).setValue("dropped");
        final Identifier identifier = execution.asynchronousCall(echo.get());
        execution.wait(identifier);
        assertEquals("dropped", ExecutionTest.parameter(execution.getCurrentState(identifier), "echoed").getValue());
    }
}
