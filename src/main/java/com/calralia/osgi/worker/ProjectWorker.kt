/*
 * Looks up a project by name in the plugin's shared pool, makes sure its project type is known,
 * and passes the project to the handler registered for that type. A name missing from the pool
 * ends the run silently, and a type with no handler ends it with a debug log.
 */
package com.calralia.osgi.worker

import com.calralia.build.projecttype.scanner.ProjectTypeExtension
import com.calralia.build.projecttype.scanner.ProjectTypeScannerPlugin
import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.worker.handler.ProjectHandlerRegistry
import javax.inject.Inject

class ProjectWorker @Inject constructor(projectName: String) : AbstractWorker(projectName) {

    override fun run() {
        val project = OSGiPlugin.projectsPool[projectName] ?: return

        val logger = project.logger

        // Make sure the project type has been determined
        if(project.extensions.findByType(ProjectTypeExtension::class.java) == null){
            // Applying the scanner plugin is expected to register the extension read next; if it
            // does not, getByType throws.
            project.plugins.apply(ProjectTypeScannerPlugin::class.java)
        }
        val ext = project.extensions.getByType(ProjectTypeExtension::class.java)
        val projectType = ext.type.get()

        // Are we allowed to handle this Project?
        val handler = ProjectHandlerRegistry.getInstance().getHandler(projectType)
        if (handler == null ) {
            logger.debug("{}: No project handler found for project '{}' of type '{}'", OSGiPlugin.PLUGIN_NAME, project.name, projectType)
            return
        }

        logger.debug("{}: Handling project '{}' of type '{}'", OSGiPlugin.PLUGIN_NAME, project.name, projectType.name)
        handler.handle(project)
    }
}
