/*
 * Asks the local client's administration service to refresh its configuration; arguments ignored.
 */
package org.belvinia.alligator;

import org.belvinia.Client;

public final class RefreshConfiguration
{
    public static void main(String[] args)
    {
        Client.local().administration().refreshConfiguration();
    }
}
