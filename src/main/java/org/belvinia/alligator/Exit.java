/*
 * Asks the local client's administration service to exit; arguments are ignored.
 */
package org.belvinia.alligator;

import org.belvinia.Client;

public final class Exit
{
    public static void main (String[] args)
    {
        Client.local().administration().exit();
    }
}
