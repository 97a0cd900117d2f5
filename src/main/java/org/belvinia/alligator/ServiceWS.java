package org.belvinia.alligator;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Example;
import org.belvinia.alligator.service.Parameter;

/**
 * One service: its description, and the steps of one execution.
 */
@WebService(name = "service")
public interface ServiceWS extends Loadable {

    /**
     * As a Loadable, a service found by a scanning loader gets load() before it is recorded, and
     * unload() when its JAR changes.
     */
    Description description ();

    /** Sets the service from the actual parameters of the description. */
    void configure (Description description);

    void run ();

    /** Applies the changed input parameters of a running service. */
    void update (Parameter<?>[] changed);

    void kill ();

    String[] errors ();

    Example[] examples ();

    /** The class of the service; it does not cross SOAP. */
    @WebMethod(exclude = true)
    Class<?> implementation ();
}
