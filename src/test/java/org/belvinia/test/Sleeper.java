/*
 * Test service that runs sleep for the given number of seconds and counts in updates how many
 * times its @Update method is called.
 */
package org.belvinia.test;

import org.apache.commons.exec.CommandLine;
import org.belvinia.alligator.service.AnnotatedService;
import org.belvinia.alligator.service.BinaryService;
import org.belvinia.alligator.service.Parameter.Direction;
import org.belvinia.alligator.service.annotation.Launch;
import org.belvinia.alligator.service.annotation.Parameter;
import org.belvinia.alligator.service.annotation.Service;
import org.belvinia.alligator.service.annotation.Update;

/** Sleeps the given seconds, and counts the updates it receives. */
@Service(name = "sleeper")
public class Sleeper extends BinaryService {

    /**
     * Must be set before launch, as the command line is built from seconds.toString().
     */
    @Parameter(name = "seconds")
    private Integer seconds;

    @Parameter(name = "label")
    private String label = "first";

    @Parameter(name = "updates", direction = Direction.OUT)
    private Integer updates = 0;

    @Launch
    public AnnotatedService.Task sleep() {
        return task(new CommandLine("sleep").addArgument(seconds.toString()));
    }

    @Update
    public void updated() {
        // Starts at 0 and is an OUT parameter, so callers read the number of update calls from it.
        updates++;
    }
}
