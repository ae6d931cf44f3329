/*
 * Gradle plugin for a root project that sorts every subproject into bundle, target platform,
 * command-line tool or unknown, then wires compile, test and runtime dependencies into each one.
 * All work runs inside one runBlocking block as a series of stages; each stage starts one async
 * job per project and awaits them all before the next stage begins. The shared ModuleDatabase is
 * filled by bundle registration and target-platform scanning, and is read only in the last stage.
 * Because of that, registration and target platforms must finish before bundle dependencies are
 * resolved.
 */
package com.calralia.osgi

import com.calralia.build.ProjectType
import com.calralia.build.pdejava.PDEJavaPlugin
import com.calralia.build.projecttype.scanner.ProjectTypeExtension
import com.calralia.build.projecttype.scanner.ProjectTypeScannerPlugin
import com.calralia.osgi.data.Classpath
import com.calralia.osgi.data.ModuleDatabase
import com.calralia.osgi.data.OSGIManifest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.awaitAll
import kotlinx.coroutines.experimental.runBlocking
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.bundling.Jar

@Deprecated(message = "use com.calralia.osgi.OSGiPlugin")
class OsgiPlugin : Plugin<Project> {
    /**
     * Assigned at the start of apply; any method that touches it before apply runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var moduleDatabase: ModuleDatabase

    override fun apply(project: Project) {
        // A fresh database on each apply, so nothing registered by an earlier apply carries over.
        moduleDatabase = ModuleDatabase(project.logger);

        project.logger.info("OSGi-Plugin: Found OSGi-Root-Project: " + project.rootProject.name)

        runBlocking {
            // If any job throws, awaitAll rethrows and none of the later stages run.
            val allModules = determineProjectTypes(project).awaitAll()

            // Projects typed UNKNOWN fall into none of these three lists and get no further
            // handling.
            val osgiModules: List<Project> = allModules.filter { it.type == ProjectType.BUNDLE }.map { it.project }
            val targetPlatforms: List<Project> = allModules.filter { it.type == ProjectType.TARGET_PLATFORM }.map { it.project }
            val cltProjects: List<Project> = allModules.filter { it.type == ProjectType.CLT }.map { it.project }


            // Manifests are read only for bundles; a missing or unreadable manifest throws a
            // GradleException here and stops the build.
            val projectsWithManifests = getManifests(osgiModules).awaitAll()
            registerOSGiModules(projectsWithManifests).awaitAll()

            // Target-platform jars go into the database before any bundle's dependencies are
            // queried in the final stage.
            addTargetPlatforms(targetPlatforms).awaitAll()

            // Command-line tools are resolved from their .classpath file only and never read the
            // module database.
            resolveCLTDependencies(cltProjects).awaitAll()

            resolveDependencies(projectsWithManifests).awaitAll()
        }
    }

    internal fun determineProjectTypes(project: Project): List<Deferred<ProjectWithType>> {
        // Only subprojects are typed; the root project itself is never classified.
        return project.subprojects.map { async { determineProjectType(it) } }
    }

    internal fun determineProjectType(project: Project): ProjectWithType {
        // Applies the scanner only when the extension is missing, so getByType below can find it;
        // getByType throws if it is still absent.
        if (project.extensions.findByType(ProjectTypeExtension::class.java) == null) {
            project.plugins.apply(ProjectTypeScannerPlugin::class.java)
        }

        val projectTypeExtension = project.extensions.getByType(ProjectTypeExtension::class.java)
        // Only BUNDLE, TARGET_PLATFORM and CLT pass through unchanged; any other value of the
        // scanner's type ends as UNKNOWN.
        when (projectTypeExtension.type.get()) {
            ProjectType.BUNDLE -> return ProjectWithType(project, ProjectType.BUNDLE)
            ProjectType.TARGET_PLATFORM -> return ProjectWithType(project, ProjectType.TARGET_PLATFORM)
            ProjectType.CLT -> return ProjectWithType(project, ProjectType.CLT)
            else -> {}
        }

        return ProjectWithType(project, ProjectType.UNKNOWN)
    }

    internal fun getManifests(projects: List<Project>): List<Deferred<ProjectWithManifest>> {
        return projects.map { async { ProjectWithManifest(it, this@OsgiPlugin.getManifest(it)) } }
    }

    @Deprecated(message = "consolidated with registerOSGiModule and moved to com.calralia.osgi.worker.handler.OSGiBundleHandler")
    internal fun getManifest(project: Project): OSGIManifest {
        // The manifest path is fixed relative to the project directory.
        val manifestFile = File(project.projectDir, "META-INF/MANIFEST.MF")
        if (!manifestFile.isFile || !manifestFile.canRead()) {
            throw GradleException("Could not read MANIFEST.MF for subProject: " + project.name)
        }

        try {
            return OSGIManifest(manifestFile)
        } catch (e: IOException) {
            // The IOException is kept as the cause so its stack trace survives the wrap.
            throw GradleException("Could not read MANIFEST.MF for subProject: " + project.name + " because: " + e.message, e)
        }
    }

    internal fun registerOSGiModules(projects: List<ProjectWithManifest>): List<Deferred<Unit>> {
        return projects.map { async { registerOSGiModule(it) } }
    }

    @Deprecated(message = "moved to com.calralia.osgi.worker.handler.OSGiBundleHandler")
    internal fun registerOSGiModule(project: ProjectWithManifest) {
        project.project.logger.info("OSGi-Plugin: Found OSGi-Module: " + project.project.name)
        // Bundles get PDEJavaPlugin here, before resolution looks up their Java convention and the
        // main and test source sets.
        project.project.plugins.apply(PDEJavaPlugin::class.java)

        // The database is keyed by project name, the same name resolveDependencies later passes to
        // getModuleDependencies.
        moduleDatabase.addModule(project.project.name, project.manifest)
    }

    /**
     * Overload for bundles; the CLT overload below takes a bare Project and skips test wiring and
     * manifest handling.
     */
    private fun resolveDependencies(projects: List<ProjectWithManifest>): List<Deferred<Unit>> {
        return projects.map { async { resolveDependencies(it) } }
    }

    @Deprecated(message = "moved to com.calralia.osgi.worker.ResolveDependenciesWorker")
    private fun resolveDependencies(project: ProjectWithManifest) {
        val name = project.project.name;
        val myDependencies = moduleDatabase.getModuleDependencies(name)
        val classpath = getClasspath(project.project)


        // Add "sim" to the test sources
        val javaConvention = project.project.convention.getPlugin(JavaPluginConvention::class.java)
        // Adds the test and sim directories to the test source set; srcDir adds them alongside any
        // directories already set.
        setJavaSource(javaConvention, "test", arrayOf("test", "sim"))

        val mainSourceSet = javaConvention.sourceSets.getByName("main")
        val testSourceSet = javaConvention.sourceSets.getByName("test")
        val compileConfiguration = project.project.configurations.getByName(mainSourceSet.implementationConfigurationName)
        val testCompileConfiguration = project.project.configurations.getByName(testSourceSet.implementationConfigurationName)

        // Add Project Dependencies
        val projectDependencies = myDependencies.projects union (classpath?.projectDependencies ?: emptyList())
        // The union merges names from the database and .classpath without duplicates, so a project
        // named in both is added once. Each dependency project must already have the Java
        // convention, or getPlugin throws.
        for (depName in projectDependencies) {
            val depProject = project.project.rootProject.project(depName)
            compileConfiguration.dependencies.add(project.project.dependencies.create(depProject))

            val depConvention = depProject.convention.getPlugin(JavaPluginConvention::class.java)
            val depTestOut = depConvention.sourceSets.getByName("test").output
            // The dependency's test output goes on this project's test compile path, so its tests
            // can use the other project's test classes.
            testCompileConfiguration.dependencies.add(project.project.dependencies.create(depTestOut))
        }

        // Add Binary Artifacts
        val classpathBinaryArtifacts = classpath?.libs?.map {
            // A leading slash means relative to the root project, e.g. "/libs/a.jar" becomes the
            // root directory plus libs/a.jar.
            if (it.startsWith("/")) {
                File(project.project.rootProject.projectDir, it)
            } else {
                File(it)
            }
        }
        // With no .classpath file, only the database's binaries are used.
        val binaryArtifacts = myDependencies.binaries union (classpathBinaryArtifacts ?: emptyList())
        val binaryArtifactsFileCollection = project.project.files(binaryArtifacts)
        val binaryArtifactsDependency = project.project.dependencies.create(binaryArtifactsFileCollection)
        compileConfiguration.dependencies.add(binaryArtifactsDependency)

        // Add "Bundle-ClassPath" Path as compile dependencys
        val localLibsPath = project.manifest.getListEntry("Bundle-ClassPath").filter { it != "." }
        val localLibsFileCollection = project.project.files(localLibsPath)
        val localLibsDependency = project.project.dependencies.create(localLibsFileCollection)
        compileConfiguration.dependencies.add(localLibsDependency)
        // The same files are also added to the runtime configuration, not only to compile.
        project.project.dependencies.add("runtime", localLibsFileCollection)

        // named(...).configure is lazy, so the manifest attribute is set only when the jar task is
        // realized.
        project.project.tasks.named("jar", Jar::class.java).configure { jar ->
            jar.manifest { manifest ->
                // Class-Path is the full Bundle-ClassPath list joined with " ", including ".".
                manifest.attributes.put("Class-Path", project.manifest.getListEntry("Bundle-ClassPath").joinToString(" "))
            }
        }
    }

    internal fun resolveCLTDependencies(projects: List<Project>): List<Deferred<Unit>> {
        return projects.map { async { resolveDependencies(it) } }
    }

    @Deprecated(message = "moved to com.calralia.osgi.worker.handler.CommandLineToolHandler")
    private fun resolveDependencies(project: Project) {
        // Command-line tools get PDEJavaPlugin here, since they skip bundle registration.
        project.plugins.apply(PDEJavaPlugin::class.java)
        val classpath = getClasspath(project)
        val javaConvention = project.convention.getPlugin(JavaPluginConvention::class.java)
        val mainSourceSet = javaConvention.sourceSets.getByName("main")
        val compileConfiguration = project.configurations.getByName(mainSourceSet.implementationConfigurationName)

        // Without a .classpath file, no project dependencies are added.
        classpath?.projectDependencies?.forEach {
            val depProject = project.rootProject.project(it)
            compileConfiguration.dependencies.add(project.dependencies.create(depProject))
        }

        val binaryArtifacts = classpath?.libs?.map {
            if (it.startsWith("/")) {
                File(project.rootProject.projectDir, it)
            } else {
                File(it)
            }
        }
        val binaryArtifactsFileCollection = project.files(binaryArtifacts)
        val binaryArtifactsDependency = project.dependencies.create(binaryArtifactsFileCollection)
        compileConfiguration.dependencies.add(binaryArtifactsDependency)
    }

    @Deprecated(message = "moved to com.calralia.osgi.Tools")
    private fun getClasspath(project: Project): Classpath? {
        // Returns null when .classpath is missing or is not a regular file; callers treat null as
        // having no entries.
        val classpathFile = File(project.projectDir, ".classpath")
        if (classpathFile.exists() && classpathFile.isFile) {
            return Classpath(classpathFile)
        }

        return null
    }

    internal fun addTargetPlatforms(projects: List<Project>): List<Deferred<Unit>> {
        return projects.map { async { addTargetPlatform(it) } }
    }

    @Deprecated(message = "moved to com.calralia.osgi.worker.handler.TargetPlatformHandler")
    internal fun addTargetPlatform(project: Project) {
        project.logger.info("OSGi-Plugin: Found target platform: " + project.name)
        val jarsDir = File(project.projectDir, "jars");

        // listFiles returns null when "jars" is missing or not a directory: then there are no jars.
        val jars = jarsDir.listFiles() ?: emptyArray()

        // Creates archives if it is missing, so the artifacts.add calls below have a configuration
        // to target.
        project.configurations.maybeCreate("archives")

        // Every entry directly under jars is added, with no filter on extension and no recursion
        // into subdirectories.
        for (jar in jars) {
            project.artifacts.add("archives", jar)
        }

        // The array is spread into the vararg, so an empty jars directory registers nothing.
        moduleDatabase.addBinaryModules(*jars)
    }

    /**
     * Collects the paths in a HashSet, so a path listed twice is passed to srcDir only once.
     */
    private fun setJavaSource(convention: JavaPluginConvention, sourceSetName: String, srcPaths: Array<String>) {
        val sourceSet = convention.sourceSets.getByName(sourceSetName)
        val sourceDir = HashSet<File>()
        for (path in srcPaths) {
            sourceDir.add(File(path))
        }
        sourceSet.java.srcDir(sourceDir)
    }

    /**
     * Pairs a project with its detected type, so the stage results can be filtered by type and
     * mapped back to projects.
     */
    internal data class ProjectWithType(val project: Project, val type: ProjectType)
    /**
     * Keeps a bundle's parsed manifest together with its project across registration and
     * dependency resolution.
     */
    internal data class ProjectWithManifest(val project: Project, val manifest: OSGIManifest)
}
