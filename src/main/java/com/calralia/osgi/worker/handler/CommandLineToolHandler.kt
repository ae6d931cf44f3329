/*
 * Handles a command-line tool project: it applies PDEJavaPlugin for the Java setup, then reads the
 * .classpath again and adds the .classpath's project entries and lib files to the main
 * implementation configuration.
 */
package com.calralia.osgi.worker.handler

import com.calralia.build.pdejava.PDEJavaPlugin
import com.calralia.osgi.Tools
import com.calralia.osgi.worker.libFiles
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention

/**
 * Makes a command-line tool a Java project that depends on the projects and libs of its .classpath.
 */
class CommandLineToolHandler : ProjectHandler {

    override fun handle(project: Project) {
        project.plugins.apply(PDEJavaPlugin::class.java)
        val classpath = Tools.getClasspath(project)
        val mainSourceSet = project.convention.getPlugin(JavaPluginConvention::class.java).sourceSets.getByName("main")
        val compileConfiguration = project.configurations.getByName(mainSourceSet.implementationConfigurationName)

        // Without a .classpath no project dependency is added, and the line below adds an empty
        // file collection.
        classpath?.projectDependencies?.forEach {
            // Each entry is resolved as a project from the root project, which makes it a project
            // dependency.
            compileConfiguration.dependencies.add(project.dependencies.create(project.rootProject.project(it)))
        }
        compileConfiguration.dependencies.add(project.dependencies.create(project.files(libFiles(project, classpath))))
    }
}
