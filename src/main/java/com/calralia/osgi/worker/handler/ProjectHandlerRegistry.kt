package com.calralia.osgi.worker.handler

import com.calralia.build.ProjectType

/**
 * Knows the [ProjectHandler] of each project type.
 */
class ProjectHandlerRegistry private constructor() {

    /**
     * Built once with the registry; a type not listed here gets null from getHandler.
     */
    private val handlers = mapOf(
        ProjectType.BUNDLE to OSGiBundleHandler(),
        ProjectType.TARGET_PLATFORM to TargetPlatformHandler(),
        ProjectType.CLT to CommandLineToolHandler()
    )

    /**
     * Returns the handler of the type, null when the type has none.
     */
    fun getHandler(type: ProjectType): ProjectHandler? = handlers[type]

    companion object {
        /**
         * Created eagerly, so every caller shares these handler instances.
         */
        private val instance = ProjectHandlerRegistry()

        /**
         * Lets Java code call ProjectHandlerRegistry.getInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
