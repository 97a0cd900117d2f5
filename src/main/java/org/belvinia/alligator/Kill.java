/*
 * Kills each task whose identifier is given as a command-line argument, through the local client's
 * execution service.
 */
package org.belvinia.alligator;

import org.belvinia.Client;
import org.belvinia.alligator.service.Identifier;

public final class Kill
{
    public static void main(String[] args)
    {
        for (String id: args)
        {
            try
            {
                Client.local().execution().kill(Identifier.fromString(id));
            }
            catch (Exception e)
            {
                // A failure parsing or killing one identifier is reported here and the loop
                // continues with the next argument.
                System.err.println("Cannot kill task '" + id + "', because: " + e);
            }
        }
    }
}
