package org.belvinia.alligator;

import com.google.common.base.Function;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

/**
 * What loads elements from the classpath and from the JAR files of a directory.
 *
 * @param <T> the type of the elements returned
 * @param <U> the type of the classes found and created
 */
public interface ElementLoader<T, U> {
    T[] loaded ();
    File jarOf (T element);
    T loadOnly (String className);
    /**
     * Loads the class from the given jar only.
     */
    T loadOnly (String className, File jar);
    void refresh ();
    Logger logger ();
    /**
     * A checksum per jar file of the directory.
     */
    Map<File, String> md5sums ();
    Class<U> loadableClass ();
    Class<T> returnedClass ();
    /**
     * Turns a found class of type U into the element of type T that is returned.
     */
    Function<U, T> converter ();
    File directory ();
}
