/*
 * Turns each log record into one colored line for a shell using Jansi ANSI escapes. The record's
 * level picks the colors and text attributes, then the padded level name, the formatted message
 * and a faint italic trailer naming the source class, method and logger are appended.
 */
package org.belvinia.alligator;

import static org.fusesource.jansi.Ansi.Attribute.BLINK_SLOW;
import static org.fusesource.jansi.Ansi.Attribute.INTENSITY_BOLD;
import static org.fusesource.jansi.Ansi.Attribute.INTENSITY_FAINT;
import static org.fusesource.jansi.Ansi.Attribute.ITALIC;
import static org.fusesource.jansi.Ansi.Attribute.UNDERLINE;
import static org.fusesource.jansi.Ansi.Color.BLUE;
import static org.fusesource.jansi.Ansi.Color.CYAN;
import static org.fusesource.jansi.Ansi.Color.GREEN;
import static org.fusesource.jansi.Ansi.Color.RED;
import static org.fusesource.jansi.Ansi.Color.WHITE;
import static org.fusesource.jansi.Ansi.Color.YELLOW;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.fusesource.jansi.Ansi;

/**
 * This class provides a formatter to easily read logging message in shell.
 */
public final
class Formatter extends java.util.logging.Formatter
{
    /**
     * Each record ends with the platform's own newline, so lines split correctly on any OS.
     */
    private static final String LINE_SEPARATOR =
        System.getProperty ("line.separator");

    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat ("dd/mm/yyyy HH:mm");

    @Override
    public synchronized
    String format (final LogRecord record) {
        // Starting with a reset keeps styles left over from earlier terminal output out of this
        // record's prefix.
        Ansi current = Ansi.ansi ().reset ();
        // The levels are compared with ==, so only the standard Level constants match; a custom
        // level gets no color, only the reset style.
        if (record.getLevel () == Level.FINEST) {
            current = current.fg (WHITE).a (INTENSITY_FAINT);
        }
        else if (record.getLevel () == Level.FINER) {
            current = current.fg (CYAN);
        }
        else if (record.getLevel () == Level.FINE) {
            current = current.fg (GREEN);
        }
        else if (record.getLevel () == Level.CONFIG) {
            current = current.a (INTENSITY_BOLD).fgBright (BLUE)
                .a (ITALIC)
                .a (UNDERLINE);
        }
        else if (record.getLevel () == Level.INFO) {
            current = current.a (INTENSITY_BOLD).fgBright (GREEN);
        }
        else if (record.getLevel () == Level.WARNING) {
            current = current.a (INTENSITY_BOLD).fgBright (YELLOW);
        }
        else if (record.getLevel () == Level.SEVERE) {
            current = current.a (INTENSITY_BOLD)
                .a (BLINK_SLOW).fgBright (RED);
        }

        // The level name is padded to seven characters, e.g. "INFO" becomes "INFO   : ", so
        // messages line up. The reset after the message keeps the trailer out of the level color.
        current = current.a (String.format ("%-7s: ", record.getLevel ()))
            .a (formatMessage (record)).reset ()
            .a (ITALIC).a (INTENSITY_FAINT)
            .a ("     (" +
                record.getSourceClassName () + ":" +
                record.getSourceMethodName () + "@" +
                record.getLoggerName () + ")")
                .a (LINE_SEPARATOR).reset ();
        return current.toString ();
    }
}
