package com.calralia.osgi.worker.handler

import com.calralia.osgi.OSGiPlugin
import java.io.File
import org.gradle.api.Project

/**
 * Publishes the jars of a target platform as "archives" artifacts and adds them to the module
 * database as binary modules.
 */
class TargetPlatformHandler : ProjectHandler {

    override fun handle(project: Project) {
        project.logger.info("{}: Found target platform: {}", OSGiPlugin.PLUGIN_NAME, project.name)
        // listFiles gives null when there is no jars folder; the empty array then publishes and
        // registers nothing.
        val jars = File(project.projectDir, "jars").listFiles() ?: emptyArray()

        // maybeCreate keeps an archives configuration that already exists instead of failing.
        project.configurations.maybeCreate("archives")
        for (jar in jars) {
            project.artifacts.add("archives", jar)
        }
        OSGiPlugin.moduleDatabase.addBinaryModules(*jars)
    }
}
