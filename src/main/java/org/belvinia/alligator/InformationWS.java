package org.belvinia.alligator;

import java.math.BigInteger;

import javax.jws.WebService;

/**
 * The information web service of the server.
 */
@WebService(name = "information")
public interface InformationWS {

    String hostname ();

    BigInteger cpu ();

    /** Free memory, in bytes. */
    BigInteger memory ();

    /** Milliseconds since the server (re)started. */
    BigInteger uptime ();

    /**
     * Counts are BigInteger, so they carry no fixed upper bound across SOAP.
     */
    BigInteger runningServicesCount ();

    BigInteger endedServicesCount ();
}
