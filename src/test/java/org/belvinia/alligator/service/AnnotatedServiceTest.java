/*
 * Tests how AnnotatedService turns an annotated class into a service: the description built from
 * its annotated fields and their initial values, conversion between parameters and fields in both
 * directions, update callbacks, example methods and a JAXB round trip of the description. The
 * nested Sample class carries one field of each kind tested. Each test builds a fresh service from
 * it and looks parameters up by name through the parameter helper.
 */
package org.belvinia.alligator.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.belvinia.ExecutionTest;
import org.belvinia.alligator.service.Parameter.Direction;
import org.belvinia.alligator.service.annotation.Service;
import org.belvinia.alligator.service.annotation.Update;
import org.belvinia.alligator.service.parameter.BooleanParameter;
import org.belvinia.alligator.service.parameter.FileParameter;
import org.belvinia.alligator.service.parameter.FloatParameter;
import org.belvinia.alligator.service.parameter.IntegerParameter;
import org.belvinia.alligator.service.parameter.MultipleChoiceParameter;
import org.belvinia.alligator.service.parameter.MultipleLineTextParameter;
import org.belvinia.alligator.service.parameter.SingleChoiceParameter;
import org.belvinia.alligator.service.parameter.SingleLineTextParameter;
import org.junit.Test;

public class AnnotatedServiceTest {

    /**
     * Two constants, so the single choice lists RED then GREEN in declaration order and a
     * selection of BLUE matches none.
     */
    public enum Color { RED, GREEN }

    /**
     * Its field initializers become the defaults the description reports; title and input, left
     * null, come out as formal parameters.
     */
    @Service(name = "sample", version = "1.0", keywords = Keyword.ANALYSIS)
    public static class Sample {
        @org.belvinia.alligator.service.annotation.Parameter(name = "flag")
        Boolean flag = true;
        @org.belvinia.alligator.service.annotation.Parameter(name = "count")
        int count = 3;
        @org.belvinia.alligator.service.annotation.Parameter(name = "ratio")
        float ratio = 0.5f;
        @org.belvinia.alligator.service.annotation.Parameter(name = "title")
        String title;
        @org.belvinia.alligator.service.annotation.Parameter(name = "body", multiline = true)
        String body = "a\nb";
        @org.belvinia.alligator.service.annotation.Parameter(name = "color")
        Color color = Color.GREEN;
        /**
         * An EnumSet field with underlying Color; the test expects it as a multiple choice whose
         * selection is RED.
         */
        @org.belvinia.alligator.service.annotation.Parameter(name = "colors", underlying = Color.class)
        EnumSet<Color> colors = EnumSet.of(Color.RED);
        @org.belvinia.alligator.service.annotation.Parameter(name = "input")
        File input;
        /**
         * An OUT parameter: the description marks it not editable, and it stays null until
         * updated() copies title into it.
         */
        @org.belvinia.alligator.service.annotation.Parameter(name = "seen", direction = Direction.OUT)
        String seen;

        /**
         * Run by update after the passed parameters are set into fields, so seen receives the new
         * title rather than null.
         */
        @Update
        public void updated() {
            seen = title;
        }

        /**
         * A static method returning a Sample; it yields the single example, whose description has
         * color RED.
         */
        @org.belvinia.alligator.service.annotation.Example(name = "red", help = "all red")
        public static Sample red() {
            final Sample sample = new Sample();
            sample.color = Color.RED;
            return sample;
        }

        /**
         * Returns a String, not a Sample, and the test expects exactly one example, so this method
         * yields none.
         */
        @org.belvinia.alligator.service.annotation.Example(name = "wrong")
        public String wrong() {
            return "not a service";
        }
    }

    /**
     * Reads the service's current description; get() throws NoSuchElementException when no
     * parameter has the name.
     */
    private static Parameter<?> parameter(final AnnotatedService service, final String name) {
        return Arrays.stream(service.description().parameters())
            .filter(p -> p.getName().equals(name)).findFirst().get();
    }

    @Test
    public void descriptionHoldsTheFieldsWithTheirDefaults() {
        final Description description = AnnotatedService.of(Sample.class).description();
        assertEquals(Sample.class.getName(), description.identifier());
        assertEquals("sample", description.name());
        assertEquals(EnumSet.of(Keyword.ANALYSIS), description.keywords());
        // A second service reads the defaults: int 3 becomes BigInteger 3, and 0.5f compares equal
        // to the double 0.5 with zero tolerance.
        final AnnotatedService service = AnnotatedService.of(Sample.class);
        assertEquals(Boolean.TRUE, BooleanParameter.of(parameter(service, "flag")).getValue());
        assertEquals(BigInteger.valueOf(3), IntegerParameter.of(parameter(service, "count")).getValue());
        assertEquals(0.5, FloatParameter.of(parameter(service, "ratio")).getValue(), 0);
        assertTrue(SingleLineTextParameter.of(parameter(service, "title")).isFormalParameter());
        assertEquals("a\nb", MultipleLineTextParameter.of(parameter(service, "body")).getValue());
        assertEquals(Arrays.asList("RED", "GREEN"), SingleChoiceParameter.of(parameter(service, "color")).getChoices());
        assertEquals("GREEN", SingleChoiceParameter.of(parameter(service, "color")).getSelection());
        assertEquals(new HashSet<>(Arrays.asList("RED")), MultipleChoiceParameter.of(parameter(service, "colors")).getSelection());
        assertTrue(FileParameter.of(parameter(service, "input")).isFormalParameter());
        assertTrue(parameter(service, "flag").isEditable());
        assertFalse(parameter(service, "seen").isEditable());
    }

    @Test
    public void fieldsAndParametersConvert() throws Exception {
        final AnnotatedService service = AnnotatedService.of(Sample.class);
        final Sample sample = (Sample) service.wrapped();
        IntegerParameter.of(parameter(service, "count")).setValue(BigInteger.TEN);
        SingleChoiceParameter.of(parameter(service, "color")).select("RED");
        MultipleChoiceParameter.of(parameter(service, "colors")).select(new HashSet<>(Arrays.asList("RED", "GREEN")));
        final File file = new File(Files.createTempDirectory("input").toFile(), "in.txt");
        Files.writeString(file.toPath(), "content");
        FileParameter.of(parameter(service, "input")).setFile(file);
        // Each changed parameter is pushed into its field one at a time by setField.
        for (final String name : new String[] { "count", "color", "colors", "input" })
            service.setField(parameter(service, name));
        assertEquals(10, sample.count);
        assertEquals(Color.RED, sample.color);
        // Selecting RED and GREEN fills the EnumSet with every constant of the two-constant enum.
        assertEquals(EnumSet.allOf(Color.class), sample.colors);
        // Only the content is compared, not the path the field receives.
        assertEquals("content", Files.readString(sample.input.toPath()));

        sample.ratio = 2f;
        sample.title = "set";
        // The fields were changed directly, so refresh must carry 2f and set back into ratio and
        // title.
        service.refresh();
        assertEquals(2.0, FloatParameter.of(parameter(service, "ratio")).getValue(), 0);
        assertEquals("set", parameter(service, "title").getValue());

        // BLUE matches no Color constant: setField must throw IllegalArgumentException and leave
        // both the field and the parameter's selection at RED.
        SingleChoiceParameter.of(parameter(service, "color")).select("BLUE");
        try {
            service.setField(parameter(service, "color"));
            fail("a selection that matches no constant is refused");
        }
        catch (final IllegalArgumentException e) {
            assertEquals(Color.RED, sample.color);
            assertEquals("RED", SingleChoiceParameter.of(parameter(service, "color")).getSelection());
        }
    }

    @Test
    public void updateAppliesTheChangedParametersFirst() {
        final AnnotatedService service = AnnotatedService.of(Sample.class);
        final Parameter<?> title = SingleLineTextParameter.create("title", "", Direction.IN).withDefault("new");
        service.update(new Parameter<?>[] { title });
        assertEquals("new", ((Sample) service.wrapped()).seen);
    }

    @Test
    public void examplesComeFromTheExampleMethods() {
        // Only red qualifies, so its name and help come from its Example annotation and its
        // parameter values from the Sample it returns.
        final Example[] examples = AnnotatedService.of(Sample.class).examples();
        assertEquals(1, examples.length);
        assertEquals("red", examples[0].name());
        assertEquals("all red", examples[0].help());
        assertEquals("RED", ExecutionTest.parameter(examples[0].description(), "color").getValue());
    }

    @Test
    public void descriptionsCrossSoapUnchanged() throws Exception {
        final AnnotatedService service = AnnotatedService.of(Sample.class);
        FileParameter.of(parameter(service, "input")).setValue(new byte[] { 1, 2 });
        final Description description = service.description();
        final JAXBContext context = JAXBContext.newInstance(Description.class);
        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(
            new JAXBElement<>(new QName("d"), Description.class, description), xml);
        final Description back = context.createUnmarshaller()
            .unmarshal(new StreamSource(new StringReader(xml.toString())), Description.class).getValue();
        assertEquals(description, back);
        // The parameter is found by its index in the original array, which relies on the
        // unmarshalled array keeping the same order.
        assertArrayEquals(new byte[] { 1, 2 }, FileParameter.of(back.parameters()[Arrays.asList(
            description.parameters()).indexOf(parameter(service, "input"))]).getValue());
        // The OUT parameter seen has no value before any update.
        assertNull(parameter(service, "seen").getValue());
    }
}
