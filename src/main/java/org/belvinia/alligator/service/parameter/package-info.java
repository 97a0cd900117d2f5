/**
 * The kinds of parameters; they cross SOAP through their fields.
 */
@XmlSchema(namespace = "http://parameter.service.alligator.belvinia.org/")
@XmlAccessorType(XmlAccessType.FIELD)
package org.belvinia.alligator.service.parameter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchema;
