/*
 * Example service that writes its text parameter to input.txt in the configured temporary
 * directory, runs wc -w on it and parses the printed count into the OUT parameter words. The
 * static example method gives a ready instance whose text is hello world.
 */
package org.belvinia.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.exec.CommandLine;
import org.belvinia.Configuration;
import org.belvinia.alligator.service.AnnotatedService;
import org.belvinia.alligator.service.BinaryService;
import org.belvinia.alligator.service.Parameter.Direction;
import org.belvinia.alligator.service.annotation.Example;
import org.belvinia.alligator.service.annotation.Launch;
import org.belvinia.alligator.service.annotation.Parameter;
import org.belvinia.alligator.service.annotation.Service;

/** The README's example service: counts the words of a text with wc. */
@Service(name = "word count", help = "Counts the words of a text.")
public class WordCount extends BinaryService {

    @Parameter(name = "text", multiline = true)
    private String text;

    @Parameter(name = "words", direction = Direction.OUT)
    private Integer words;

    @Launch
    public AnnotatedService.Task count() throws IOException {
        final File input = new File(Configuration.instance().temporaryDirectory(), "input.txt");
        // wc gets only the bare file name, which it resolves against the process's working
        // directory.
        Files.writeString(input.toPath(), text);
        // wc -w prints the count then the file name, e.g. "2 input.txt"; trimming and taking the
        // first whitespace-separated field gives 2.
        return task(new CommandLine("wc").addArgument("-w").addArgument(input.getName()))
            .out(line -> words = Integer.valueOf(line.trim().split("\\s+")[0]));
    }

    @Example(name = "two words")
    public static WordCount twoWords() {
        final WordCount example = new WordCount();
        example.text = "hello world";
        return example;
    }
}
