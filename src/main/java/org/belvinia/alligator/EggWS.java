package org.belvinia.alligator;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.belvinia.alligator.service.Execution;

@WebService(
    serviceName = "egg"
    )
public interface EggWS extends ServiceWS {
    
    /**
     * Create and start a new execution of a service, wrapped in this egg.
     * 
     * @param execution parameters of the execution
     */
    @WebMethod(operationName = "create")
    void create (@WebParam(name = "execution",mode=WebParam.Mode.IN) Execution execution);
    
    /**
     * Clear the service, deleting all executions and data.
     */
    @WebMethod(operationName = "clear")
    void clear();

    /**
     * Gently stop the running service
     */
    @WebMethod(operationName = "destroy")
    @Oneway
    void exit();    
}
