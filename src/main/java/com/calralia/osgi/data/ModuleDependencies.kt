/*
 * Collects resolved dependencies as project names and binary files; the sets drop duplicates when
 * several imports resolve to the same target.
 */
package com.calralia.osgi.data

import java.io.File
import java.util.HashSet

class ModuleDependencies {

    val projects: HashSet<String>
    val binaries: HashSet<File>

    init {
        projects = HashSet()
        binaries = HashSet()
    }

    fun addBinary(binary: File) {
        binaries.add(binary)
    }

    fun addProject(project: String) {
        projects.add(project)
    }
}
