/*
 * Hosts one service at a time behind its own SOAP endpoint in a separate process. main passes a
 * file path; the constructor publishes the endpoint on a free local port and writes its URL into
 * that file. create(Execution) loads the manager and then the service named by the execution, and
 * the EggWS methods then forward to that service. clear() drops the service and arms a timer that
 * calls exit() after the configured timeout, unless a later create() cancels it.
 */
package org.belvinia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.belvinia.alligator.EggWS;
import org.belvinia.alligator.JARManagerLoader;
import org.belvinia.alligator.ServiceWS;
import org.belvinia.alligator.Services;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Example;
import org.belvinia.alligator.service.Execution;
import org.belvinia.alligator.service.Identifier;
import org.belvinia.alligator.service.Parameter;
import org.belvinia.alligator.util.Utility;

/**
 * This class hosts a single service instance behind its own web service.
 * If errors occur during startup, an AssertionError is thrown.
 *
 * When the service is cleared, the egg exits after a time out unless
 * another service is created.
 */
public final class Egg implements EggWS {

  /* --------------------------------------------------------------------------------- */

  private final Logger logger = Logger.getLogger(Egg.class.getName());

  /* A single service handler. */
  private final JaxWsServerFactoryBean bean = new JaxWsServerFactoryBean();

  private final Configuration configuration;

  private final File urlfile;

  private final JARManagerLoader loader;

  private Server server;

  private ServiceWS service;

  private Identifier identifier;

  private File directory;

  /**
   * Daemon timer, so it never keeps the process alive by itself; nothing is scheduled until
   * clear().
   */
  private Timer timer = new Timer(true);

  private URL url;

  /* --------------------------------------------------------------------------------- */

  private Egg(File urlfile) {

    this.configuration = Configuration.instance();
    this.configuration.isInEgg();

    this.urlfile = urlfile;
    // The URL file is also removed on normal JVM exit if exit() never runs.
    urlfile.deleteOnExit();

    /* Now initialize for real this egg. */
    try {
      logger.info("Starting egg service...");

      loader = JARManagerLoader.create();

      bean.setServiceClass(EggWS.class);
      bean.setServiceBean(this);
      // Binding port 0 lets the OS pick a free port; the socket is closed before the endpoint
      // binds that port.
      try (ServerSocket socket = new ServerSocket(0)) {
        bean.setAddress("http://localhost:" + socket.getLocalPort() + "/egg");
      }

      server = bean.create();
      url = new URL(server.getEndpoint().getEndpointInfo().getAddress());

      logger.config("Egg service started on: " + url);

      /* Publish the egg URL in the given file. */
      BufferedWriter out = new BufferedWriter(new FileWriter(urlfile));
      out.write(url.toString());
      out.newLine();
      out.close();

    } catch (Exception e) {
      // Any startup failure becomes an AssertionError that carries only the cause's message.
      throw new AssertionError(e.getMessage());
    }

  }

  /* --------------------------------------------------------------------------------- */

  /**
   * The egg creates the service as requested.
   */
  public void create(Execution execution) {

    /* Cancel the selfdestruct timer. */
    timer.cancel();

    /* Create the service with the manager. */
    logger
        .info("Building egg service in " + execution.directory().getAbsolutePath() + "...");

    // The temporary directory is set to the execution directory after the manager loads but before
    // the service loads, so the service is built against it.
    Services manager = loader.loadOnly(execution.managerclass(), execution.managerjar());
    configuration.temporaryDirectory(execution.directory());
    service = manager.loadOnly(execution.serviceclass(), execution.servicejar());

    /* New configuration may have been loaded, so refresh. */
    configuration.updateConfiguration(System.getProperties());

    /* Keep the identifier of the service. */
    identifier = execution.identifier();
    // Identifier and directory are kept for kill(), which deletes this directory.
    directory = execution.directory();

  }

  /* --------------------------------------------------------------------------------- */

  /**
   * Clear the instantiated service.
   */
  public void clear() {
    service = null;
    identifier = null;
    directory = null;
    timer.cancel();
    // A cancelled Timer cannot schedule again, so a new one replaces it. The timeout is in
    // minutes; for example, 5 gives 5 * 60 * 1000 = 300000 ms.
    timer = new Timer(true);
    timer.schedule(new TimerTask() {
      public void run() {
        exit();
      }
    }, configuration.eggTimeOut().intValue() * 60 * 1000);
  }

  /* --------------------------------------------------------------------------------- */

  /**
   * Exit the egg.
   */
  public void exit() {
    logger.info("Exiting egg...");
    // The URL file is deleted first so the egg is no longer advertised while it shuts down.
    urlfile.delete();
    // The shutdown runs on a new thread, so exit() returns without waiting for the endpoint to
    // stop.
    new Thread(new Exit()).start();
  }

  /* --------------------------------------------------------------------------------- */

  /**
   * Kill the instantiated service and, unless in debug mode, delete its directory.
   */
  public void kill() {
    logger.info("Killing service...");
    // Requires a service loaded by create(); after clear() the service is null.
    service.kill();
    if (!configuration().debug()) {
      Utility.deleteDirectory(directory);
    }
  }

  /**
   * Stops the egg web service.
   */
  public final class Exit implements Runnable {
    public void run() {
      logger.info("Exiting egg on " + url);
      // Stopping runs under the egg's lock, so it does not overlap other code synchronized on this
      // instance.
      synchronized (Egg.this) {
        server.stop();
        server.destroy();
        bean.getBus().shutdown(true);
      }
    }
  }

  /* --------------------------------------------------------------------------------- */

  private static interface Exclude {
    void kill();
  }

  /* --------------------------------------------------------------------------------- */

  /*
   * Accessors.
   */
  public Logger logger() {
    return logger;
  }

  public JaxWsServerFactoryBean bean() {
    return bean;
  }

  public Configuration configuration() {
    return configuration;
  }

  public File urlfile() {
    return urlfile;
  }

  public JARManagerLoader loader() {
    return loader;
  }

  public Server server() {
    return server;
  }

  public ServiceWS service() {
    return service;
  }

  public Identifier identifier() {
    return identifier;
  }

  public File directory() {
    return directory;
  }

  public Timer timer() {
    return timer;
  }

  public URL url() {
    return url;
  }

  /* --------------------------------------------------------------------------------- */

  public static void main(String[] args) {
    // args[0] is the path of the file that receives the endpoint URL.
    File file = new File(args[0]);
    new Egg(file);
  }

  /* --------------------------------------------------------------------------------- */

  @Override
  public Description description() {
    // This and the following EggWS methods forward to the current service, so they need a prior
    // create() and no clear() since.
    return service().description();
  }

  @Override
  public void configure(Description description) {
    service().configure(description);
  }

  @Override
  public void run() {
    service().run();
  }

  @Override
  public void refresh() {
    service().refresh();
  }

  @Override
  public void update(Parameter<?>[] changed) {
    service().update(changed);
  }

  @Override
  public String[] errors() {
    return service().errors();
  }

  @Override
  public Example[] examples() {
    return service().examples();
  }

  @Override
  public Class<?> implementation() {
    return service().implementation();
  }

  @Override
  public void load() {
    service().load();
  }

  @Override
  public void unload() {
    service().unload();
  }

}
