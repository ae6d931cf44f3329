package com.calralia.build.pdejava

import com.calralia.osgi.Tools
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention

/**
 * Makes a PDE project a Java project whose main sources are the src entries of its .classpath.
 */
class PDEJavaPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.plugins.apply(JavaPlugin::class.java)
        // With no classpath, the Java plugin stays applied and "main" keeps Gradle's default
        // source folders.
        val classpath = Tools.getClasspath(project) ?: return
        val javaConvention = project.convention.getPlugin(JavaPluginConvention::class.java)
        // setSrcDirs replaces the default folders rather than adding to them.
        javaConvention.sourceSets.getByName("main").java.setSrcDirs(classpath.getSrc())
    }
}
