/*
 * Asks the local client's administration service to refresh its services; arguments ignored.
 */
package org.belvinia.alligator;

import org.belvinia.Client;

public final class RefreshServices
{
    public static void main(String[] args)
    {
        Client.local().administration().refreshServices();
    }
}
