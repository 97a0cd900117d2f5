/*
 * Holds the framework's settings in one shared Properties object, filled from alligator.properties
 * in the configuration directory when the single instance is built and again on each
 * refreshConfiguration. updateConfiguration and the temporaryDirectory setter change it in place.
 * The typed getters read it through get, which trims values and fails on a missing key. get, the
 * refresh and the updates are synchronized on the instance, so get never sees a refresh half done.
 */
package org.belvinia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The configuration of the framework, read from the file alligator.properties of the
 * configuration directory (the system property alligator.configuration, or "configuration").
 *
 * This class is a singleton: call {@link #instance()}.
 */
public final class Configuration {

  /**
   * Built during class initialization, so the file is read the first time the class is used; an
   * unreadable file then leaves the properties empty, and every getter that goes through get
   * throws.
   */
  private static final Configuration configuration = new Configuration ();

  public static Configuration instance () {
    return configuration;
  }

  /* --------------------------------------------------------------------------------- */

  private final Logger logger = Logger.getLogger (Configuration.class.getName ());

  private final Properties properties = new Properties ();

  /**
   * Set by isInEgg and never cleared.
   */
  private boolean inEgg = false;

  private Configuration () {
    refreshConfiguration ();
  }

  /* --------------------------------------------------------------------------------- */

  /**
   * Reads the configuration file again, and creates the directories it names.
   */
  public synchronized void refreshConfiguration () {
    File file = new File (configurationDirectory (), "alligator.properties");
    Properties read = new Properties ();
    try (InputStream in = new FileInputStream (file)) {
      read.load (in);
    } catch (IOException e) {
      logger.warning ("Cannot read configuration file " + file + ", because: " + e);
      // The previous values stay untouched, since properties is only cleared after a complete
      // read.
      return;
    }
    properties.clear ();
    properties.putAll (read);
    // Needs the three directory keys: if the new file lacks one, get throws here with the new
    // values already in place.
    managersDirectory ().mkdirs ();
    servicesDirectory ().mkdirs ();
    temporaryDirectory ().mkdirs ();
    logger.config ("Configuration read from " + file + ".");
  }

  /**
   * Takes the values of the configuration keys (alligator.*) that the given properties hold.
   */
  public synchronized void updateConfiguration (Properties update) {
    // Only alligator.* keys are copied; keys are added or overwritten, never removed, and the next
    // refresh discards them.
    for (String key : update.stringPropertyNames ()) {
      if (key.startsWith ("alligator.")) {
        properties.setProperty (key, update.getProperty (key));
      }
    }
  }

  private synchronized String get (String key) {
    String value = properties.getProperty (key);
    if (value == null) {
      throw new IllegalStateException ("Configuration key '" + key + "' is not set.");
    }
    // Trimmed, so trailing spaces in the file do not end up in paths or URLs.
    return value.trim ();
  }

  private URL url (String key) {
    try {
      // A value that is not a valid URL surfaces as IllegalStateException, like a missing key.
      return new URL (get (key));
    } catch (MalformedURLException e) {
      throw new IllegalStateException ("Configuration key '" + key + "' is not a URL.", e);
    }
  }

  /* --------------------------------------------------------------------------------- */

  public URL administrationURL () {
    return url ("alligator.administration.url");
  }

  public URL informationURL () {
    return url ("alligator.information.url");
  }

  public URL servicesURL () {
    return url ("alligator.services.url");
  }

  /** The URL that execution identifiers start with. */
  public URL baseURL () {
    return url ("alligator.base.url");
  }

  public File configurationDirectory () {
    // A relative default, resolved against the process's working directory.
    return new File (System.getProperty ("alligator.configuration", "configuration"));
  }

  public File managersDirectory () {
    return new File (get ("alligator.managers.directory"));
  }

  public File servicesDirectory () {
    return new File (get ("alligator.services.directory"));
  }

  public File temporaryDirectory () {
    return new File (get ("alligator.temporary.directory"));
  }

  public synchronized Configuration temporaryDirectory (File directory) {
    // Lasts until the next refreshConfiguration, which clears the properties; returns this so
    // calls can be chained.
    properties.setProperty ("alligator.temporary.directory", directory.getPath ());
    return this;
  }

  public String hostname () {
    // Read directly, not through get, so a missing key is no error and the value is not trimmed.
    String hostname = properties.getProperty ("alligator.hostname");
    if (hostname != null) {
      return hostname;
    }
    try {
      return InetAddress.getLocalHost ().getHostName ();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  public boolean sendUsage () {
    // parseBoolean gives true only for "true" in any letter case; any other value that is set
    // means false.
    return Boolean.parseBoolean (get ("alligator.send.usage"));
  }

  /** Minutes an egg waits, once cleared, before it exits. */
  public Integer eggTimeOut () {
    // A value that is not a decimal integer throws NumberFormatException.
    return Integer.valueOf (get ("alligator.egg.timeout"));
  }

  /** In debug mode, the directories of killed executions are kept. */
  public boolean debug () {
    return Boolean.parseBoolean (get ("alligator.debug"));
  }

  /** Marks this process as an egg. */
  public synchronized void isInEgg () {
    inEgg = true;
  }

  public synchronized boolean inEgg () {
    return inEgg;
  }
}
