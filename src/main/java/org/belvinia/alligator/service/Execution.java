package org.belvinia.alligator.service;

import java.io.File;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One execution of a service: where it runs, what it runs and when.
 */
@Data
@Accessors(fluent = true)
public final class Execution {
    private Identifier identifier;
    private Description description;
    /**
     * The directory that the commands of the service's tasks run in.
     */
    private File directory;
    private File managerjar;
    private File servicejar;
    private String managerclass;
    private String serviceclass;
    /**
     * Each date stays null until set; nothing here orders or checks them.
     */
    private Date creation;
    private Date configuration;
    private Date start;
    private Date end;
}
