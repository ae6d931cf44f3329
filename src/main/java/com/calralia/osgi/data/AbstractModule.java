package com.calralia.osgi.data;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class of all modules: a bundle with its manifest and the modules it depends on.
 *
 */
public abstract class AbstractModule {

    protected final File file;

    /**
     * Starts as the file name; subclasses may replace it.
     */
    protected String name;

    /**
     * Null until a subclass reads it; while null, the module has no symbolic name, no exports and
     * no dependencies.
     */
    protected OSGIManifest osgiManifest;

    /**
     * Insertion-ordered and without duplicates, so classpaths list dependencies in the order they
     * were found.
     */
    private final Set<AbstractModule> dependencies = new LinkedHashSet<AbstractModule>();

    public AbstractModule(File file) {
        this.file = file;
        this.name = file.getName();
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getSymbolicName() {
        return null == osgiManifest ? null : osgiManifest.getEntry("Bundle-SymbolicName");
    }

    public Set<String> getExportedPackages() {
        return null == osgiManifest ? Collections.<String>emptySet() : osgiManifest.getExports();
    }

    /**
     * The classpath entries that modules depending on this one compile against.
     */
    protected abstract Set<String> getExportedClasspath();

    /**
     * The classpath entries that this module needs at run time.
     */
    protected abstract Set<String> getRuntimeClasspath();

    /**
     * Returns the absolute path of the bundle and of each entry inside it.
     */
    protected Set<String> addBundlePath(File bundle, Set<String> entries) {
        Set<String> paths = new LinkedHashSet<String>();
        // The bundle itself comes first, then each entry resolved inside it.
        paths.add(bundle.getAbsolutePath());
        for (String entry : entries) {
            paths.add(new File(bundle, entry).getAbsolutePath());
        }
        return paths;
    }

    /**
     * Finds the modules for the Require-Bundle, Fragment-Host, Import-Package and Bundle-ClassPath
     * entries of the manifest.
     * @param strict if true, a missing required bundle or package throws; else it is skipped
     * @throws Exception if strict and a required entry has no module
     */
    public void computeDependencies(Map<String, AbstractModule> modulesByName, Map<String, Set<AbstractModule>> modulesByPackage,
            Map<String, AbstractModule> modulesByFilename, boolean strict) throws Exception {
        // Cleared first, so a repeated call replaces the result instead of adding to it.
        dependencies.clear();
        if (null == osgiManifest) {
            return;
        }
        // Copied so the Fragment-Host entries can be added; a fragment depends on its host as on a
        // required bundle.
        Set<RequiredBundle> requiredBundles = new LinkedHashSet<RequiredBundle>(osgiManifest.getRequiredBundles());
        requiredBundles.addAll(osgiManifest.getFragmentHost());
        for (RequiredBundle requiredBundle : requiredBundles) {
            // "system.bundle" is the OSGi name of the framework itself, which no module provides.
            if (requiredBundle.getPackageName().equals("system.bundle")) {
                continue;
            }
            addDependency(modulesByName.get(requiredBundle.getPackageName()), requiredBundle, "bundle", strict);
        }
        Set<String> exports = getExportedPackages();
        for (BundleImport bundleImport : osgiManifest.getImports()) {
            String packageName = bundleImport.getPackageName();
            // Packages that this bundle exports or that the JDK provides need no module.
            if (exports.contains(packageName) || JDK.exports(packageName)) {
                continue;
            }
            Set<AbstractModule> exporters = modulesByPackage.get(packageName);
            // With several exporters, the first in the set's iteration order is taken.
            AbstractModule exporter = null == exporters || exporters.isEmpty() ? null : exporters.iterator().next();
            addDependency(exporter, bundleImport, "package", strict);
        }
        for (String entry : osgiManifest.getListEntry("Bundle-ClassPath")) {
            // Matched by file name only, so "lib/a.jar" looks up "a.jar".
            AbstractModule library = modulesByFilename.get(new File(entry).getName());
            // An entry that no module has is just inside the bundle.
            if (null != library && library != this) {
                dependencies.add(library);
            }
        }
    }

    private void addDependency(AbstractModule module, AbstractDependency dependency, String kind, boolean strict) throws Exception {
        if (null != module) {
            // A module never depends on itself, for example through a manifest that requires its
            // own name.
            if (module != this) {
                dependencies.add(module);
            }
        } else if (strict && !dependency.isOptional()) {
            throw new Exception("Bundle " + name + " requires " + kind + " " + dependency.getPackageName() + " which no module provides");
        }
    }

    /**
     * Returns the modules found by {@link #computeDependencies}: the direct ones, or all reachable
     * ones when transitive.
     */
    public Set<AbstractModule> getDependencies(boolean transitive) {
        if (!transitive) {
            // A read-only view, so it shows the result of any later computeDependencies.
            return Collections.unmodifiableSet(dependencies);
        }
        Set<AbstractModule> reachable = new LinkedHashSet<AbstractModule>();
        collectDependencies(this, reachable);
        // The walk skips modules it has already seen, so cycles end; this module may be reached
        // through one and is removed. For A -> B -> A, A gets {B}.
        reachable.remove(this);
        return reachable;
    }

    private static void collectDependencies(AbstractModule module, Set<AbstractModule> reachable) {
        for (AbstractModule dependency : module.dependencies) {
            if (reachable.add(dependency)) {
                collectDependencies(dependency, reachable);
            }
        }
    }

    /**
     * Gathers the exported classpath, or the runtime classpath, of all modules this one depends
     * on.
     */
    public Set<String> getDependenciesClasspath(boolean runtime) {
        Set<String> classpath = new LinkedHashSet<String>();
        // Walks all reachable modules depth-first; an entry shared by several modules appears
        // once, where it is first met.
        for (AbstractModule dependency : getDependencies(true)) {
            classpath.addAll(runtime ? dependency.getRuntimeClasspath() : dependency.getExportedClasspath());
        }
        return classpath;
    }

    @Override
    public String toString() {
        return name;
    }
}
