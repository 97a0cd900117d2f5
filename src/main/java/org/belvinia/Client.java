package org.belvinia;

import java.net.URL;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.belvinia.alligator.AdministrationWS;
import org.belvinia.alligator.ExecutionWS;
import org.belvinia.alligator.InformationWS;

/**
 * Web service clients of the server whose addresses the configuration gives.
 */
public final class Client {

  private Client () {}

  /**
   * Returns a client of the server of this machine.
   */
  public static Client local () {
    // Each call builds a new Client.
    return new Client ();
  }

  public AdministrationWS administration () {
    // The address is read from the configuration on every call, so a changed configuration applies
    // to the next proxy.
    return make (AdministrationWS.class, Configuration.instance ().administrationURL ());
  }

  public InformationWS information () {
    return make (InformationWS.class, Configuration.instance ().informationURL ());
  }

  public ExecutionWS execution () {
    return make (ExecutionWS.class, Configuration.instance ().servicesURL ());
  }

  /**
   * Returns a client of the given web service interface at the given address. Calls wait for
   * their answer as long as it takes, since a service may run for long.
   */
  public <T> T make (Class<T> type, URL url) {
    JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean ();
    factory.setServiceClass (type);
    factory.setAddress (url.toString ());
    T result = type.cast (factory.create ());
    HTTPClientPolicy policy = new HTTPClientPolicy ();
    // A receive timeout of 0 means no timeout, so long calls such as wait do not fail while the
    // service runs.
    policy.setReceiveTimeout (0);
    ((HTTPConduit) ClientProxy.getClient (result).getConduit ()).setClient (policy);
    return result;
  }
}
