package com.calralia.osgi;

import com.calralia.osgi.data.AbstractModule;
import com.calralia.osgi.data.BinDirModule;
import com.calralia.osgi.data.Classpath;
import com.calralia.osgi.data.DirModule;
import com.calralia.osgi.data.JarModule;
import com.calralia.osgi.data.SrcDirModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Provides commonly used methods for reading and indexing modules.
 * 
 */
public class Tools {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Tools() {
    }
    
    /**
     * Calculates a map of AbstractModules based on the name of the module.
     * @param allModules
     * @return
     */
    public static Map<String, AbstractModule> calculateModulesByName(List<AbstractModule> allModules) {
        // A later module with the same name replaces an earlier one, so the last module in the
        // list wins.
        Map<String, AbstractModule> modulesByName = new HashMap<String, AbstractModule>();
        for (AbstractModule module : allModules) {
            modulesByName.put(module.getName(), module);
        }
        return modulesByName;
    }
    
    /**
     * Calculates a map of packages and the modules exporting these packages.
     * @param allModules
     * @return
     */
    public static Map<String, Set<AbstractModule>> calculateModulesByPackage(List<AbstractModule> allModules) {
        // A package exported by several modules maps to all of them, so a caller can see when an
        // import has more than one provider.
        Map<String, Set<AbstractModule>> modulesByPackage = new HashMap<String, Set<AbstractModule>>();
        for (AbstractModule module : allModules) {
            for (String exportedPackage : module.getExportedPackages()) {
                Set<AbstractModule> exportingModules = modulesByPackage.get(exportedPackage);
                if (exportingModules == null) {
                    exportingModules = new HashSet<AbstractModule>();
                    modulesByPackage.put(exportedPackage, exportingModules);
                }
                exportingModules.add(module);
            }
        }
        return modulesByPackage;
    }
    
    /**
     * Calculates a map of AbstractModules based on the filename.
     * @param allModules
     * @return
     */
    public static Map<String, AbstractModule> calculateModulesByFilename(List<AbstractModule> allModules) {
        Map<String, AbstractModule> modulesByFilename = new HashMap<String, AbstractModule>();
        for (AbstractModule module : allModules) {
            // Keyed by the last path segment only, so two jars with the same file name in
            // different directories collide and the later one wins.
            modulesByFilename.put(module.getFile().getName(), module);
        }
        return modulesByFilename;
    }

    /**
     * This method reads the module and its classpath dependencies.
     * @param classpathModules this is an output parameter. The dependencies read from the bundle directory will be stored in this list.
     * @param bundleDirectory the directory to read the module.
     * @return the module read from the directory without its dependencies.
     * @throws IOException
     */
    public static DirModule readModule(List<AbstractModule> classpathModules, File bundleDirectory) throws IOException {
        // The bundle directory is always read as a source module, and its local files are read
        // before its jars are scanned.
        DirModule module = new SrcDirModule(bundleDirectory);
        module.readLocalFiles();
        
        File jarsDir = new File(bundleDirectory, "jars");
        if (jarsDir.exists() && jarsDir.isDirectory()) {
            File[] files = jarsDir.listFiles();
            // listFiles returns null on an I/O error; the jars are then skipped without an error.
            if (null != files) {
                for (File osgiJar : files) {
                    // Only regular files ending in ".jar" count, and only if their name does not
                    // start with the bundle directory name. For bundle "foo", both "foo-1.0.jar"
                    // and "foobar.jar" are skipped.
                    if (osgiJar.isFile() && osgiJar.getName().endsWith(".jar") && !osgiJar.getName().startsWith(bundleDirectory.getName())) {
                        classpathModules.add(new JarModule(osgiJar));
                    }
                }
            }
        }
        return module;
    }
    
    /**
     * Each entry must be an existing file, read as a jar, or a directory, read as a compiled
     * bundle. A missing path aborts the whole read. An empty array gives an empty list.
     */
    public static List<AbstractModule> readClasspathModules(String[] files) throws IOException {
        List<AbstractModule> retval = new ArrayList<>(files.length);
        for (String classpathFilename : files) {
            File classpathFile = new File(classpathFilename);
            if (classpathFile.isFile()) {
                retval.add(new JarModule(classpathFile));
            } else if (classpathFile.isDirectory()) {
                DirModule classpathModule = new BinDirModule(classpathFile);
                classpathModule.readLocalFiles();
                retval.add(classpathModule);
            } else {
                throw new IOException("Don't know how to handle " + classpathFile.getAbsolutePath());
            }
        }
        return retval;
    }
    
    /**
     * Returns null when the project has no .classpath file, so callers must check for null.
     */
    public static Classpath getClasspath(Project project) {
        File classPath = new File(project.getProjectDir(), ".classpath");
        if (classPath.exists() && classPath.isFile()) {
            return new Classpath(classPath);
        }
        return null;
    }

}
