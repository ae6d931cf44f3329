/*
 * Handles a bundle project in the first phase. It fails the build with a GradleException when
 * META-INF/MANIFEST.MF is missing, unreadable or unparsable. Otherwise it applies PDEJavaPlugin
 * and registers the parsed manifest in OSGiPlugin's module database under the project name.
 */
package com.calralia.osgi.worker.handler

import com.calralia.build.pdejava.PDEJavaPlugin
import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.data.OSGIManifest
import java.io.File
import java.io.IOException
import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * Reads the MANIFEST.MF of a bundle, makes the bundle a Java project and registers it in the
 * module database.
 */
class OSGiBundleHandler : ProjectHandler {

    override fun handle(project: Project) {
        val manifestFile = File(project.projectDir, "META-INF/MANIFEST.MF")
        // Checked first so that a missing file gives this message rather than an IOException from
        // the reader.
        if (!manifestFile.isFile || !manifestFile.canRead()) {
            throw GradleException("Could not read MANIFEST.MF for subProject: " + project.name)
        }
        val manifest = try {
            OSGIManifest(manifestFile)
        } catch (e: IOException) {
            // The IOException stays attached as the cause, so its details stay in the stack trace.
            throw GradleException("Could not read MANIFEST.MF for subProject: " + project.name + " because: " + e.message, e)
        }

        project.logger.info("{}: Found OSGi-Module: {}", OSGiPlugin.PLUGIN_NAME, project.name)
        project.plugins.apply(PDEJavaPlugin::class.java)
        // Only a manifest that was read without error reaches the database, because every failure
        // above throws.
        OSGiPlugin.moduleDatabase.addModule(project.name, manifest)
    }
}
