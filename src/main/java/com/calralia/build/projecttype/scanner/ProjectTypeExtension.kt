package com.calralia.build.projecttype.scanner

import com.calralia.build.ProjectType
import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Holds the type that [ProjectTypeScannerPlugin] found for the project.
 */
open class ProjectTypeExtension @Inject constructor(objects: ObjectFactory) {
    /**
     * Empty until the scanner sets it; get() fails while it has no value.
     */
    val type: Property<ProjectType> = objects.property(ProjectType::class.java)
}
