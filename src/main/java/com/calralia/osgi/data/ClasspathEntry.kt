package com.calralia.osgi.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import javax.xml.bind.annotation.XmlRootElement

/**
 * This class describes all properties of a single element of the `.classpath` file of a project.
 *
 * Describes the data of the XML-tag, typically labeled as `classpathentry`.
 * All data are mapped to Java-objects for easier access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "classpathentry")
data class ClasspathEntry(
    @JacksonXmlProperty(isAttribute = true) val exported: String?,
    @JacksonXmlProperty(isAttribute = true) val kind: String?,
    @JacksonXmlProperty(isAttribute = true) val path: String?,
    @JacksonXmlProperty(isAttribute = true) val sourcepath: String?,
    @JacksonXmlProperty(isAttribute = true) val combineaccessrules: String?
)
