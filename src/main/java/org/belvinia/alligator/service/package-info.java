/**
 * What crosses SOAP is bound through its fields, in a namespace of its own; files cross as
 * their path.
 */
@XmlSchema(namespace = "http://service.alligator.belvinia.org/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlJavaTypeAdapter(value = FileAdapter.class, type = File.class)
package org.belvinia.alligator.service;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
