package org.belvinia.alligator;

import java.util.logging.LogRecord;

/**
 * This class keeps only the logging messages of org.belvinia loggers.
 */
public final
class Filter implements java.util.logging.Filter
{
    /**
     * This is a prefix test, so records from loggers in every subpackage of org.belvinia pass.
     */
    @Override
    public
    boolean isLoggable (final LogRecord record) {
        return record.getLoggerName ().startsWith ("org.belvinia");
    }
}
