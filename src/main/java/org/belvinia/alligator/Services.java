package org.belvinia.alligator;

import java.io.File;

import javax.jws.WebService;

import org.belvinia.alligator.service.Execution;

/**
 * Published as the alligator-services web service. Because it extends Loadable, Loader can find
 * and load managers.
 */
@WebService(
    name = "alligator-services"
    )
public interface Services extends ExecutionWS, Loadable {

    ServiceWS[] services();
    Execution[] executions();
    File jarOf (ServiceWS service);
    ServiceWS loadOnly (String classe, File jar);
    InitializationState initializationState ();
    void initialization ();
    
    /**
     * Is this manager a leaf-manager ?
     * @return true if it is a leaf manager, is false otherwise.
     */
    boolean isLeaf ();
}
