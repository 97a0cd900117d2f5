/*
 * Asks the local client's administration service to refresh its managers; arguments ignored.
 */
package org.belvinia.alligator;

import org.belvinia.Client;

public final class RefreshManagers
{
    public static void main(String[] args)
    {
        Client.local().administration().refreshManagers();
    }
}
