package com.calralia.osgi.ant;

import com.calralia.osgi.data.AbstractModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Helpers of the Ant tasks.
 *
 */
final class Tools {

    private Tools() {
    }

    /**
     * Reads the modules of the path's elements; no path gives none.
     */
    static List<AbstractModule> readClasspathModules(Path classpath) throws IOException {
        if (null == classpath) {
            return new ArrayList<AbstractModule>();
        }
        // Fully qualified because this class is also named Tools.
        return com.calralia.osgi.Tools.readClasspathModules(classpath.list());
    }

    /**
     * Sets &lt;buildType&gt;.classpath and &lt;buildType&gt;.runtime.classpath to the exported and the
     * runtime classpaths of all modules the bundle depends on.
     */
    static void setProjectProperties(Project project, AbstractModule module, String buildType) {
        // false takes each dependency's exported classpath and true its runtime one; entries are
        // joined with the platform path separator, ":" or ";". With no dependencies, both
        // properties are empty strings.
        project.setProperty(buildType + ".classpath", String.join(File.pathSeparator, module.getDependenciesClasspath(false)));
        project.setProperty(buildType + ".runtime.classpath", String.join(File.pathSeparator, module.getDependenciesClasspath(true)));
    }
}
