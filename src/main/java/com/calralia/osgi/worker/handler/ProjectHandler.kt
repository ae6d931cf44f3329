package com.calralia.osgi.worker.handler

import org.gradle.api.Project

/**
 * Handles a subproject of one [com.calralia.build.ProjectType] in the first phase of the OSGiPlugin.
 */
interface ProjectHandler {
    /**
     * Receives the subproject whose type maps to this handler in ProjectHandlerRegistry.
     */
    fun handle(project: Project)
}
