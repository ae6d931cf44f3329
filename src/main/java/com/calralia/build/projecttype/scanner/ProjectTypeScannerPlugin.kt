/*
 * Registers a projectType extension on the project and fills it once, at apply time, from the
 * marker files found in the project folder.
 */
package com.calralia.build.projecttype.scanner

import com.calralia.build.ProjectType
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Adds the [ProjectTypeExtension] and sets the type from the files in the project folder.
 */
class ProjectTypeScannerPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("projectType", ProjectTypeExtension::class.java)
        val dir = project.projectDir
        // The checks run in order and the first match wins, so a folder with both
        // META-INF/MANIFEST.MF and .classpath is a BUNDLE, and one with none of the three markers
        // is UNKNOWN.
        extension.type.set(when {
            File(dir, "META-INF/MANIFEST.MF").isFile -> ProjectType.BUNDLE
            File(dir, "jars").isDirectory -> ProjectType.TARGET_PLATFORM
            File(dir, ".classpath").isFile -> ProjectType.CLT
            else -> ProjectType.UNKNOWN
        })
    }
}
