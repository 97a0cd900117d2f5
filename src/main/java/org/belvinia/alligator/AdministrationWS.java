package org.belvinia.alligator;

import java.net.URL;

import javax.jws.Oneway;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.belvinia.alligator.service.Execution;

/**
 * The administration web service of the server.
 */
@WebService(name = "administration")
public interface AdministrationWS {

    /** Stops the server; the answer does not wait for it. */
    @Oneway
    void exit ();

    void refreshConfiguration ();

    void refreshManagers ();

    void refreshServices ();

    /**
     * Every execution the dispatcher knows, running or ended.
     */
    Execution[] executions ();

    /**
     * The URL crosses the wire through URLAdapter.
     */
    void sendUsage (@WebParam(name = "destination") @XmlJavaTypeAdapter(URLAdapter.class) URL destination);
}
