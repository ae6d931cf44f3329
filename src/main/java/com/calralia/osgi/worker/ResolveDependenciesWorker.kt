/*
 * Wires one project's dependencies, found by name: it takes the project and its manifest from
 * OSGiPlugin's pool and module database and does nothing when either lookup gives null. Project
 * dependencies from the database and from the .classpath go into the main implementation
 * configuration, with their test output going into the test one. Binary modules, .classpath libs
 * and Bundle-ClassPath files follow as file dependencies, and the jar task's manifest lists the
 * whole Bundle-ClassPath as Class-Path. libFiles turns .classpath lib entries into files here and
 * in CommandLineToolHandler.
 */
package com.calralia.osgi.worker

import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.Tools
import com.calralia.osgi.data.Classpath
import java.io.File
import javax.inject.Inject
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.bundling.Jar

/**
 * Wires the dependencies that a bundle's manifest and .classpath declare into its configurations.
 */
class ResolveDependenciesWorker @Inject constructor(projectName: String) : AbstractWorker(projectName) {

    override fun run() {
        val project = OSGiPlugin.projectsPool[projectName] ?: return
        val manifest = OSGiPlugin.moduleDatabase.getModule(projectName) ?: return
        val myDependencies = OSGiPlugin.moduleDatabase.getModuleDependencies(projectName)
        val classpath = Tools.getClasspath(project)

        val javaConvention = project.convention.getPlugin(JavaPluginConvention::class.java)
        val mainSourceSet = javaConvention.sourceSets.getByName("main")
        val testSourceSet = javaConvention.sourceSets.getByName("test")
        // Adds test and sim as extra test source folders next to the default one.
        testSourceSet.java.srcDirs("test", "sim")
        val compileConfiguration = project.configurations.getByName(mainSourceSet.implementationConfigurationName)
        val testCompileConfiguration = project.configurations.getByName(testSourceSet.implementationConfigurationName)

        // Tests compile against the test output of each project dependency too.
        for (depName in myDependencies.projects union (classpath?.projectDependencies ?: emptySet())) {
            // Names are resolved from the root project, and the union above keeps a name known to
            // both the database and the .classpath from being wired twice.
            val depProject = project.rootProject.project(depName)
            compileConfiguration.dependencies.add(project.dependencies.create(depProject))
            val depConvention = depProject.convention.getPlugin(JavaPluginConvention::class.java)
            testCompileConfiguration.dependencies.add(project.dependencies.create(depConvention.sourceSets.getByName("test").output))
        }

        // A jar known to the database and also listed in the .classpath appears once in this set.
        val binaryArtifacts = myDependencies.binaries union libFiles(project, classpath)
        compileConfiguration.dependencies.add(project.dependencies.create(project.files(binaryArtifacts)))

        val bundleClassPath = manifest.getListEntry("Bundle-ClassPath")
        // Paths stay relative and resolve against the project folder, so "jars/local.jar" becomes
        // <project>/jars/local.jar, while "." is the bundle itself and is skipped.
        val localLibs = project.files(bundleClassPath.filter { it != "." })
        compileConfiguration.dependencies.add(project.dependencies.create(localLibs))
        // The same local files also go on the runtime configuration, so they are present at run
        // time and not only at compile time.
        project.dependencies.add("runtime", localLibs)

        // Class-Path keeps "." and the manifest's order, joined by spaces: ".,jars/local.jar"
        // gives ". jars/local.jar".
        project.tasks.named("jar", Jar::class.java).configure { jar ->
            jar.manifest.attributes(mapOf("Class-Path" to bundleClassPath.joinToString(" ")))
        }
    }
}

/**
 * The lib entries of the .classpath as files; a leading "/" means relative to the root project
 * folder.
 */
internal fun libFiles(project: Project, classpath: Classpath?): List<File> = classpath?.libs?.map {
    // "/platform/jars/lib.jar" becomes <root folder>/platform/jars/lib.jar. Other entries are used
    // as they stand, so relative ones resolve against the working directory. With no .classpath
    // the result is an empty list.
    if (it.startsWith("/")) File(project.rootProject.projectDir, it) else File(it)
} ?: emptyList()
