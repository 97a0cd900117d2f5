/*
 * Converts files to their path text and back for SOAP, passing null through unchanged.
 */
package org.belvinia.alligator.service;

import java.io.File;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Carries a file as its path across SOAP.
 */
public final class FileAdapter extends XmlAdapter<String, File> {

    @Override
    public File unmarshal(final String path) {
        return path == null ? null : new File(path);
    }

    @Override
    public String marshal(final File file) {
        // getPath keeps the path as given, so a relative path stays relative.
        return file == null ? null : file.getPath();
    }
}
