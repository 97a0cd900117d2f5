package org.belvinia.alligator.service.parameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.belvinia.Configuration;
import org.belvinia.alligator.service.Parameter;

/**
 * A file. Its content crosses SOAP, since a path means nothing on another machine.
 */
public final class FileParameter extends Parameter<byte[]> {

    private String contenttype;
    private String filename;
    /**
     * This is the value; filename and content type play no part in equals.
     */
    private byte[] content;

    /**
     * Used by XML binding, which then fills the fields.
     */
    private FileParameter() {}

    public static FileParameter create(final String name, final String help,
        final Direction direction)
    {
        // The content type is null.
        return create(name, help, direction, null);
    }

    public static FileParameter create(final String name, final String help,
        final Direction direction, final String contenttype)
    {
        final FileParameter result = new FileParameter();
        result.name = name;
        result.help = help;
        result.direction = direction;
        result.contenttype = contenttype;
        return result;
    }

    public static FileParameter of(final Parameter<?> parameter) {
        return (FileParameter) parameter;
    }

    public String getContenttype() {
        return contenttype;
    }

    /**
     * Writes the content in the temporary directory (in an egg, the execution's directory),
     * under the file's name, and returns that file; null when there is no content.
     */
    public File getFile() {
        if (content == null)
            return null;
        // Only the last name part is kept: "a/b/c.txt" is written as c.txt in that directory.
        final File file = new File(Configuration.instance().temporaryDirectory(),
            new File(filename).getName());
        try {
            // Files.write replaces an existing file of the same name.
            Files.write(file.toPath(), content);
        }
        catch (final IOException e) {
            // A write failure surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        return file;
    }

    /**
     * Takes the name and the content of the file; a file that does not exist gives no content.
     */
    public void setFile(final File file) {
        // Only the name is kept, not the directory.
        filename = file.getName();
        try {
            // A missing file or a directory gives null content, so the parameter turns formal
            // while keeping the name.
            content = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        catch (final IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] getValue() {
        return content;
    }

    @Override
    public void setValue(final byte[] value) {
        this.content = value;
    }
}
