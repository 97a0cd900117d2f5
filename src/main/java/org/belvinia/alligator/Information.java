/*
 * Prints the local client's information report, one labelled line per value: hostname, CPU count,
 * memory in bytes, uptime in milliseconds, and the counts of running and ended services.
 */
package org.belvinia.alligator;

import org.belvinia.Client;

public final class Information
{
    public static void main(String[] args)
    {
        InformationWS info =
            Client.local().information();
        System.out.println("hostname: " + info.hostname());
        System.out.println("cpu #:" + info.cpu());
        System.out.println("memory (bytes): " + info.memory());
        System.out.println("uptime (ms): " + info.uptime());
        System.out.println("# of running services: " + info.runningServicesCount());
        System.out.println("# of ended services: " + info.endedServicesCount());
    }
}
