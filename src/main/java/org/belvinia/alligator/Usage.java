/*
 * Sends usage to each URL given as a command-line argument, through the local client's
 * administration service.
 */
package org.belvinia.alligator;

import java.net.URL;

import org.belvinia.Client;

public final class Usage
{
    public static void main(String[] args)
    {
        for (String s: args)
        {
            try
            {
                Client.local().administration().sendUsage(new URL(s));
            }
            catch (Exception e)
            {
                // A malformed URL or a failed send is reported for that argument only; the
                // remaining URLs are still tried.
                System.err.println(
                    "Cannot send usage to '" + s + "', because: " + e);
            }
        }
    }
}
