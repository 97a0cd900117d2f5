/*
 * Converts URLs to their text and back for SOAP, passing null through unchanged.
 */
package org.belvinia.alligator;

import java.net.URL;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Carries a URL as its text across SOAP.
 */
public final class URLAdapter extends XmlAdapter<String, URL> {

    @Override
    public URL unmarshal (final String text) throws Exception {
        // Malformed text throws MalformedURLException out of unmarshal.
        return text == null ? null : new URL (text);
    }

    @Override
    public String marshal (final URL url) {
        return url == null ? null : url.toString ();
    }
}
