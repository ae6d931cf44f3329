package com.calralia.osgi

import com.calralia.osgi.data.ModuleDatabase
import com.calralia.osgi.worker.ProjectWorker
import com.calralia.osgi.worker.ResolveDependenciesWorker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.workers.IsolationMode
import org.gradle.workers.WorkerConfiguration
import org.gradle.workers.WorkerExecutor

/**
 * Plugin for scanning Java projects to OSGi modules.
 *
 * @param workerExecutor Executor to run the workers for the projects
 */
@Suppress("UnstableApiUsage")
class OSGiPlugin @Inject constructor(private val workerExecutor: WorkerExecutor) : Plugin<Project> {

    /**
     * Logger of the root project.
     */
    private lateinit var logger: Logger

    companion object {
        /**
         * Plugin name for logging and logging identifier.
         */
        const val PLUGIN_NAME = "OSGi-Plugin"

        /**
         * Set anew on each apply and read by the workers, which run in this JVM because of
         * IsolationMode.NONE, so they see the same instance.
         */
        lateinit var moduleDatabase: ModuleDatabase
        /**
         * Maps project name to Project; workers get only the name as a parameter and look the
         * Project up here.
         */
        lateinit var projectsPool: ConcurrentMap<String, Project>
    }

    /**
     * Applies the OSGiPlugin to the root project.
     *
     * This method scans the subprojects for OSGi modules
     * and adds dependencies between the modules.
     *
     * @param project The root project to apply the plugin to.
     */
    override fun apply(project: Project) {
        logger = project.logger
        logger.info("{}: Found OSGi-Root-Project: {}", PLUGIN_NAME, project.name)

        moduleDatabase = ModuleDatabase(logger)
        // A fresh map per apply keeps projects from an earlier build out of the pool.
        projectsPool = ConcurrentHashMap()

        // 1. Parse all subprojects for meta data
        project.subprojects.forEach { project ->
            val projectName = project.name
            // The project must be in the pool before its worker is submitted, because the worker
            // may start at once.
            projectsPool[projectName] = project
            submitWork(ProjectWorker::class.java, projectName)
        }
        // Every ProjectWorker must finish before resolving, since dependency resolution iterates
        // over modules they register.
        workerExecutor.await()

        // 2. Resolve the dependencies between the modules
        for (projectName in moduleDatabase.modulesIterator()) {
            // Runs only for names that the first phase put into moduleDatabase, not for every
            // subproject.
            submitWork(ResolveDependenciesWorker::class.java, projectName)
        }
        // Blocks apply until all dependencies are resolved, so later configuration sees complete
        // modules.
        workerExecutor.await()
    }

    /**
     * Submits the worker class to the [workerExecutor].
     *
     * The worker runs in the main Gradle JVM.
     *
     * @param workerClass The class of the worker to be executed with the [projectName] as parameter
     * @param projectName The name of the project as [String] to be passed in as parameter to the action
     * */
    private fun <T : Runnable> submitWork(workerClass: Class<T>, projectName: String) {
        logger.debug("{}: Submitting '{}' for project '{}'", PLUGIN_NAME, workerClass.name, projectName)
        workerExecutor.submit(workerClass, ActionPerformer(projectName))
    }

    private class ActionPerformer(private val projectName: String) : Action<WorkerConfiguration> {
        override fun execute(workerConfiguration: WorkerConfiguration) {
            with(workerConfiguration) {
                // Workers reach the companion state directly, which only works without classloader
                // or process isolation.
                isolationMode = IsolationMode.NONE
                params(projectName)
            }
        }
    }
}
