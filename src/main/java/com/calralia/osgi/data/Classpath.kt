package com.calralia.osgi.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File
import javax.xml.bind.annotation.XmlRootElement

/**
 * Provides access to the classpath file and its elements.
 *
 * @param file The classpath file to parse.
 *
 * @constructor Construct a new class path by parse the XML-file
 */
@Suppress("MemberVisibilityCanBePrivate")
class Classpath(file: File) {

    /**
     * Used to get the information from the XML-file as XML-mapper.
     */
    private val mapper = XmlMapper().registerKotlinModule()

    /**
     * Holds the mapped XML as classpath object.
     */
    private val classpath = mapper.readValue<ClasspathObject>(file)

    /**
     * Initialize the Jackson-mapper for the XML parsing.
     *
     * Ignore null values of the properties.
     */
    init {
        // This runs after classpath has already been read and affects only serialization, not
        // parsing.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    /**
     * The class describing the XML-data.
     */
    @XmlRootElement(name = "classpath")
    @JsonIgnoreProperties(ignoreUnknown = true)
    private data class ClasspathObject(@field:JacksonXmlElementWrapper(useWrapping = false) @JsonProperty("classpathentry") val entries: List<ClasspathEntry>)

    /**
     * Returns the java source folder of the project as unique set of [File].
     *
     * Get the source paths for all java source folder.
     * This can be one source folder or multiple.
     * Filter for classpath kind of "src" and filter out all
     * the other projects.
     */
    fun getSrc(): Set<File> {
        /**
         * A path starting with "/" names another project, not a source folder; a null path passes
         * this filter and then fails in File(null).
         */
        return classpath.entries.filter { entry -> entry.kind == "src" && !entry.path.orEmpty().startsWith("/") }
            .map { entry -> File(entry.path) }
            .toSet()
    }

    /**
     * Gives all project dependencies from the XML-file.
     *
     * Filters the XML-file for:
     *  * `kind` == `src`
     *  * `path` starts with `/`
     *
     * @return The dependencies as a unique set of [String].
     */
    val projectDependencies: Set<String> get() {
        // The `!!` throws for any "src" entry without a path. Example: "/core" becomes "core".
        return classpath.entries.filter { entry -> entry.kind == "src" && entry.path!!.startsWith("/") }
            .map { entry -> entry.path!!.removePrefix("/") }
            .toSet()
    }

    /**
     * Returns a unique set of all `lib`-paths of the classpath entry.
     *
     * @return The paths as unique set of [String].
     */
    val libs: Set<String> get() {
        // Entries of kind "lib" without a path are dropped instead of failing.
        return classpath.entries.filter { entry -> entry.kind == "lib" }
            .mapNotNull { entry -> entry.path }
            .toSet()
    }

    /**
     * Returns the output directory's path of the classpath entry.
     *
     * @return The path as [String].
     */
    fun getOutputDir(): String? {
        // Only the first "output" entry counts; this is null when there is none or when its path
        // is missing.
        return classpath.entries.firstOrNull { entry -> entry.kind == "output" }?.path
    }
}
