/*
 * Web service interface for running services remotely: getAvailableServices lists their
 * Descriptions, asynchronousCall starts one from a Description and returns an Identifier, and the
 * state, update, wait, kill and error methods take that Identifier to name the execution they act
 * on.
 */
package org.belvinia.alligator;

import javax.jws.WebService;

import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Example;
import org.belvinia.alligator.service.Identifier;

/**
 * The execution web service: runs services and follows their executions.
 */
@WebService(name = "execution")
public interface ExecutionWS {

    Description[] getAvailableServices ();

    Identifier asynchronousCall (Description description) throws IllegalArgumentException, InstantiationException;

    Description getCurrentState (Identifier identifier);

    void update (Identifier identifier, Description description);

    boolean isFinished (Identifier identifier);

    void wait (Identifier identifier);

    void kill (Identifier identifier);

    String[] getErrors (Identifier identifier);

    String getName ();

    boolean handles (Identifier identifier);

    Example[] getExamples (Description description);
}
