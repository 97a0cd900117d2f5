/*
 * Command-line tool that lists the executions known to the local client's administration service,
 * printing one line per execution with its quoted identifier and directory followed by four dates:
 * creation, configuration, start and end.
 */
package org.belvinia.alligator;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nullable;

import org.belvinia.Client;
import org.belvinia.alligator.service.Execution;

public final class Executions
{
    public static void main (String[] args)
    {
        Execution[] executions =
            Client.local().administration().executions();
        // A null array is treated like an empty one and prints nothing.
        if (executions != null)
        {
            for (Execution execution: executions)
            {
                String s = String.format("'%s' '%s' %s %s %s %s",
                                         execution.identifier(),
                                         execution.directory(),
                                         format(execution.creation()),
                                         format(execution.configuration()),
                                         format(execution.start()),
                                         format(execution.end()));
                System.out.println(s);
            }
        }
    }

    // TODO: find a correct way to format dates (locale-independant)
    private static String format (@Nullable Date date)
    {
        // A new formatter is built on each call and uses the default locale's short date and time
        // style, so output differs between machines.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                           DateFormat.SHORT);
        if (date == null)
        {
            // Unset dates still yield a quoted token, so every printed line keeps six fields.
            return ("'not set'");
        }
        else
        {
            return (format.format(date));
        }
    }
}
