/*
 * Runs the framework as one shared instance: run() reloads configuration, loads managers from jars
 * and initializes them, then publishes three SOAP endpoints and starts three directory watchers.
 * The administration and information endpoints are served by this object, while the execution
 * endpoint is served by the dispatcher, which must be supplied through dispatcher(Services) before
 * run() or any execution query. Refreshes cascade: configuration refresh triggers manager refresh,
 * which triggers service refresh. exit() closes the watchers, stops the endpoints, unloads the
 * managers, stops the pool and shuts down the CXF buses.
 */
package org.belvinia;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import name.pachler.nio.file.ClosedWatchServiceException;
import name.pachler.nio.file.FileSystems;
import name.pachler.nio.file.Path;
import name.pachler.nio.file.Paths;
import name.pachler.nio.file.StandardWatchEventKind;
import name.pachler.nio.file.WatchEvent;
import name.pachler.nio.file.WatchKey;
import name.pachler.nio.file.WatchService;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.belvinia.alligator.AdministrationWS;
import org.belvinia.alligator.ExecutionWS;
import org.belvinia.alligator.InformationWS;
import org.belvinia.alligator.InitializationState;
import org.belvinia.alligator.JARManagerLoader;
import org.belvinia.alligator.ServiceWS;
import org.belvinia.alligator.Services;
import org.belvinia.alligator.service.Execution;

/**
 * The main class of the framework.
 *
 * This class is a singleton. Call {@link #server()} to obtain a unique reference to the class,
 * and {@link #run()} to start the framework.
 *
 * @see #server()
 * @see #run()
 */

public final class Alligator implements AdministrationWS, InformationWS {

  /* This is the unique instance of the class. */
  private static final Alligator server = new Alligator ();

  /**
   * Returns the unique instance of the class.
   *
   * @return The unique instance of the class.
   */
  public static Alligator server () {
    return server;
  }

  /* --------------------------------------------------------------------------------- */

  /*
   * Tags to dispatch between the 3 web services.
   */

  enum WebServers { ADMINISTRATION, INFORMATION, NEW_SERVICES };

  /* --------------------------------------------------------------------------------- */

  /* Default logger. */
  protected final Logger logger = Logger.getLogger (this.getClass ().getName ());

  /* Array of web service handlers. */
  private final JaxWsServerFactoryBean[] beans = new JaxWsServerFactoryBean [WebServers.values ().length];

  /* Thread list to execute each webservices called. */
  private ExecutorService executionPool = null;

  /* Dispatcher used as the bean of the execution web service. */
  private Services dispatcher = null;

  /* The manager loader reads jar (in the managers directory) and registers classes that can be instantiated. */
  private JARManagerLoader managersLoader;

  /* Date when the server (re)started. */
  private Date startDate = new Date ();

  /* Directory changes watchers. */
  private List<WatchService> watchers = new ArrayList<WatchService> ();

  /* On-the-fly (NEW) service. */
  private Server newServer = null;

  /* The administration and information servers. */
  private Server administrationServer = null;
  private Server informationServer = null;

  /* --------------------------------------------------------------------------------- */

  private Alligator () {}

  /* --------------------------------------------------------------------------------- */


  /**
   * Starts the framework.
   */
  public synchronized void run () {

    /*
     * Refresh all properties, then load and initialize the managers.
     */

    refreshConfiguration ();

    // The loader is created only after the first refreshConfiguration(), which sees it still null
    // and so refreshes configuration alone.
    managersLoader = JARManagerLoader.create ();

    // Managers are initialized before the first refresh so that refreshServices() works on
    // initialized managers.
    initializeManagers ();

    refreshManagers ();


    /* Starting administration server. */

    try {
      // Each endpoint uses its enum ordinal as its slot in beans, which is sized to the number of
      // enum values.
      int position = WebServers.ADMINISTRATION.ordinal ();
      beans [position] = new JaxWsServerFactoryBean ();
      beans [position].setServiceClass (AdministrationWS.class);
      beans [position].setAddress (Configuration.instance ().administrationURL ().toString ());
      beans [position].setServiceBean (this);
      administrationServer = beans [position].create ();
      // The address is read back from the created endpoint, so the log shows the address actually
      // published.
      URL url = new URL (administrationServer.getEndpoint().getEndpointInfo().getAddress());
      logger.config ("Administration server started on: " + url);
    } catch (Exception e) {
      logger.severe ("Cannot instantiate administration services.");
      logger.throwing (this.getClass ().getName (), "void run()", e);
      // Only a failure of the administration endpoint stops the process; the other two endpoints
      // only log a warning.
      System.exit (1);
    }

    /* Start webservices. */

    logger.fine("Starting alligator webservices...");
  
    // The cached pool gives each watcher its own thread, and each watcher blocks on its thread for
    // as long as its watcher stays open.
    executionPool = Executors.newCachedThreadPool ();

    /* New (NEW) style execution url.  */

    try {
      int position = WebServers.NEW_SERVICES.ordinal ();
      beans [position] = new JaxWsServerFactoryBean ();
      beans [position].setServiceClass (ExecutionWS.class);
      beans [position].setAddress (Configuration.instance ().servicesURL ().toString ());
      // The dispatcher field is used as given, so it must have been set through
      // dispatcher(Services) before run().
      beans [position].setServiceBean (dispatcher);
      newServer = beans [position].create ();
      URL url = new URL (newServer.getEndpoint().getEndpointInfo().getAddress());
      logger.config ("Execution server started on: " + url);
    } catch (Exception e) {
      logger.warning ("Instantiation of new services throws: " + e);
    }

    /* Information port. */

    try {
      int position = WebServers.INFORMATION.ordinal ();
      beans [position] = new JaxWsServerFactoryBean ();
      beans [position].setServiceClass (InformationWS.class);
      beans [position].setAddress (Configuration.instance ().informationURL ().toString ());
      beans [position].setServiceBean (this);
      informationServer = beans [position].create ();
      URL url = new URL (informationServer.getEndpoint().getEndpointInfo().getAddress());
      logger.config ("Information server started on: " + url);
    } catch (Exception e) {
      logger.warning ("Instantiation of information throws: " + e);
    }

    /* Watch configuration directory, managers directory and services directory. */

    executionPool().submit (new WatchConfiguration ());
    executionPool().submit (new WatchManagers ());
    executionPool().submit (new WatchServices ());

    // The start date is reset only after everything has started, so uptime() counts from the end
    // of startup.
    startDate = new Date ();
  }
  
  /* --------------------------------------------------------------------------------- */

  /**
   * Watch the content of a directory. If a file appears, disappears or changes,
   * then a refresh is run. This class is abstract since the {@link #directory()}
   * and {@link #refresh()} method must be implemented.
   */
  abstract class Watch implements Runnable {

    /**
     * The directory supervised.
     *
     * @return The directory supervised.
     */
    abstract File directory ();

    /**
     * The refresh method called.
     */
    abstract void refresh ();

    /**
     * Registers the directory for create, delete and modify events, then loops: it blocks for a
     * key, reads its events, re-arms the key and refreshes when there were any. The loop ends only
     * when the watcher is closed or setup fails.
     */
    @Override
    public final void run () {
      try {
        // Each watcher goes into the shared list under its lock so that exit() can close it from
        // another thread.
        WatchService watcher = FileSystems.getDefault ().newWatchService ();
        synchronized (watchers) {
          watchers.add (watcher);
        }
        
        Path path = Paths.get (directory ().getAbsolutePath ());
        path . register (watcher, new WatchEvent.Kind[]{ StandardWatchEventKind.ENTRY_CREATE,
              StandardWatchEventKind.ENTRY_DELETE,
              StandardWatchEventKind.ENTRY_MODIFY });
        
        while (true) {
          WatchKey signalledKey;
          try {
            signalledKey = watcher.take ();
          } catch (InterruptedException ix) {
            // An interrupt, including one from shutdownNow() in exit(), does not end the loop;
            // only closing the watcher does.
            continue;
          } catch (ClosedWatchServiceException cwse) {
            // exit() closes the watcher, so this is the normal end of the thread.
            return;
          }

          // Events are read before reset(), which discards pending events for the key.
          boolean refresh = ! signalledKey.pollEvents ().isEmpty ();

          // Without reset() the key is not signalled again and the watcher would see no further
          // changes.
          signalledKey.reset ();
          if (refresh) {
            try {
              // A failed refresh is logged and the loop continues watching.
              refresh ();
            } catch (Exception e) {
              logger.warning ("Cannot refresh after a change in " + directory () + ", because: " + e + ".");
            }
          }
        }
      } catch (Exception e) {
        // A failure while creating or registering the watcher ends this watcher thread, and the
        // directory is no longer watched.
        logger.warning ("Cannot watch " + directory () + ", because: " + e + ".");
      }
    }
  }

  /**
   * Watch the configuration directory.
   */
  final class WatchConfiguration extends Watch {

    WatchConfiguration () {}

    @Override
    File directory () {
      return Configuration.instance ().configurationDirectory ();
    }

    @Override
    void refresh () {
      // A configuration change also refreshes all managers and services through
      // refreshConfiguration().
      refreshConfiguration ();
    }
  };

  /**
   * Watch the managers directory.
   */
  final class WatchManagers extends Watch {

    WatchManagers () {}

    @Override
    File directory () {
      return Configuration.instance ().managersDirectory ();
    }

    @Override
    void refresh () {
      refreshManagers ();
    }
  };

  /**
   * Watch the services directory.
   */
  final class WatchServices extends Watch {

    WatchServices () {}

    @Override
    File directory () {
      return Configuration.instance ().servicesDirectory ();
    }

    @Override
    void refresh () {
      refreshServices ();
    }
  };


  /* --------------------------------------------------------------------------------- */

  public String hostname () {
    return Configuration.instance ().hostname ();
  }

  public BigInteger cpu () {
    // Reports the processor count seen by the JVM.
    return BigInteger.valueOf (Runtime.getRuntime().availableProcessors ());
  }

  public BigInteger memory () {
    // Free memory of the current JVM heap in bytes, not total system memory.
    return BigInteger.valueOf (Runtime.getRuntime().freeMemory ());
  }

  public BigInteger runningServicesCount () {
    int c = 0;
    for (Execution execution : executions ()) {
      // An execution with no end date counts as running; endedServicesCount() counts the rest, so
      // the two add up to executions().length.
      if (execution.end () == null) {
        c++;
      }
    }
    return BigInteger.valueOf (c);
  }

  public BigInteger endedServicesCount () {
    int c = 0;
    for (Execution execution : executions ()) {
      if (execution.end () != null) {
        c++;
      }
    }
    return BigInteger.valueOf (c);
  }

  /* --------------------------------------------------------------------------------- */

  public synchronized void refreshManagers () {
    // Jars are rescanned first so that refreshServices() iterates over the updated set of
    // managers.
    managersLoader.refresh ();
    refreshServices ();
  }

  public synchronized void refreshServices () {
    for (Services manager : managersLoader.loaded ()) {
      manager.refresh ();
    }
  }

  public synchronized void refreshConfiguration () {
    Configuration.instance ().refreshConfiguration ();
    // The null check lets run() call this before the loader exists.
    if (managersLoader != null) {
      refreshManagers ();
    }
  }

  /* --------------------------------------------------------------------------------- */

  public synchronized void exit () {

    logger.fine ("Removing directory watchers...");
    synchronized (watchers) {
      // Closing a watcher makes its blocked take() throw ClosedWatchServiceException, which ends
      // that watcher thread.
      for (WatchService watcher : watchers) {
        try {
          watcher.close ();
        } catch (IOException e) {
          /* ends here. */
        }
      }
    }

    logger.fine ("Stopping administration webservices...");
    // The field is null if creation failed in run() or exit() already ran, and it is cleared after
    // stopping so a second call only warns.
    if (administrationServer != null) {
      administrationServer.stop ();
      administrationServer.destroy ();
      administrationServer = null;
    } else {
      logger.warning ("Administration server is not running.");
    }

    logger.fine ("Stopping information webservices...");
    if (informationServer != null) {
      informationServer.stop ();
      informationServer.destroy ();
      informationServer = null;
    } else {
      logger.warning ("Information server is not running.");
    }

    logger.fine("Stopping old-style execution webservices...");

    logger.fine("Stopping execution webservices...");
    if (newServer != null) {
      newServer.stop();
      newServer.destroy();
      newServer = null;
    } else {
      logger.warning ("Execution server is not running.");
    }

    logger.fine ("Unloading managers...");

    // Managers are unloaded after every endpoint has stopped.
    for (Services manager : managersLoader.loaded ()) {
      manager.unload ();
    }

    logger.fine("Shutting down execution pool...");
    if (executionPool != null) {
      // shutdownNow() interrupts the pool threads, but the watcher threads have already been ended
      // by closing their watchers.
      executionPool.shutdownNow();
      executionPool = null;
    } else {
      logger.warning ("Execution pool does not exist.");
    }

    for (JaxWsServerFactoryBean bean : beans) {
      // Shuts down the CXF bus of each factory, waiting for the shutdown to finish.
      bean.getBus().shutdown(true);
    }

    logger.info("Exiting alligator...");

  }

  /* --------------------------------------------------------------------------------- */

  public synchronized Execution [] executions () {
    return dispatcher.executions ();
  }

  public synchronized Services [] managers () {
    return managersLoader.loaded ();
  }

  public synchronized ServiceWS [] services () {
    return dispatcher.services ();
  }

  public BigInteger uptime () {
    // Elapsed milliseconds since startDate; for example, a start 60000 ms ago gives 60000.
    return BigInteger.valueOf (new Date (System.currentTimeMillis ()).getTime () - startDate.getTime ());
  }

  /* --------------------------------------------------------------------------------- */

  /**
   * Sends usage information to the given destination.
   *
   * @param destination where to send the information.
   */
  public void sendUsage (URL destination) {
    // Nothing is sent unless the configuration enables usage reporting.
    if (Configuration.instance ().sendUsage ()) {
      try {
        HttpClient client = new DefaultHttpClient ();
        // The parameters are appended straight onto the destination with no separator, so the
        // destination must already end with its query separator, giving for example
        // "...hostname=h&running=2&ended=5&uptime=60000".
        HttpGet request = new HttpGet (destination.toString ()
                                       + "hostname=" + hostname () + "&"
                                       + "running=" + runningServicesCount () + "&"
                                       + "ended=" + endedServicesCount () + "&"
                                       + "uptime=" + uptime ());
        try {
          client.execute (request);
        } finally {
          // The connection manager is shut down whether execute() succeeds or throws; the response
          // is never read.
          client.getConnectionManager ().shutdown ();
        }
      } catch (Exception e) {
        logger.warning ("Cannot send usage to '" + destination + "', because: " + e + ".");
      }
    }
  }

  /* --------------------------------------------------------------------------------- */

  /**
   * Initialize manager descriptions.
   */
  public void initializeManagers () {
    // Repeats passes over the managers, trying to initialize each one not yet INITIALIZED and
    // ignoring its exceptions, so managers that depend on others can succeed in later passes. With
    // no managers the loop never runs.
    Services [] managers = managers ();
    int previous = -1; int ready = 0;
    while (ready != managers.length) {
      ready = 0;
      for (Services manager : managers) {
        if (manager.initializationState () == InitializationState.INITIALIZED) {
          ready += 1;
        } else {
          try {
            manager.initialization ();
          } catch (Exception e) {}
        }
      }
      // A pass counts managers that were initialized when checked, so progress shows one pass
      // later. For example, with two managers where one always fails: pass 1 gives ready 0, pass 2
      // gives 1, pass 3 gives 1 again, which equals previous and throws.
      if (ready == previous) {
        throw new AssertionError ("the initialization of managers takes too much iterations. May be an infinite loop.");
      }
      previous = ready;
    }
  }

  /* --------------------------------------------------------------------------------- */

  public static void main (String [] args) throws IOException, InterruptedException {
    // run() returns after startup; the endpoints and the pool's non-daemon watcher threads keep
    // the process running.
    Alligator.server ().run ();
  }

  /* --------------------------------------------------------------------------------- */

 public Logger logger () {
  return logger;
 }

/**
 * Returns the internal array and list themselves, so callers see and can alter the live state.
 */
public JaxWsServerFactoryBean[] beans () {
  return beans;
 }

public ExecutorService executionPool () {
  return executionPool;
 }

public Services dispatcher () {
  return dispatcher;
 }

public JARManagerLoader managersLoader () {
  return managersLoader;
 }

public Date startDate () {
  return startDate;
 }

public List<WatchService> watchers () {
  return watchers;
 }

 /**
  * Fluent setter that returns this for chaining; it must be called before run() and before any
  * execution query.
  */
 public Alligator dispatcher (Services dispatcher) {
  this.dispatcher = dispatcher;
  return this;
 }

}
