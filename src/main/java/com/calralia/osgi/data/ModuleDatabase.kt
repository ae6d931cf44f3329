/*
 * Keeps two registries, source bundles by name with their parsed manifests and prebuilt binaries
 * (jar files or class directories) by module name, plus reverse indexes from each exported package
 * to the names that export it. addModule and addBinaryModules fill these maps.
 * getModuleDependencies then resolves one registered module's required bundles, fragment host and
 * package imports against them, trying source modules before binaries. Unresolved entries that are
 * not optional raise a GradleException. All modules and binaries must therefore be registered
 * before any resolution is asked for.
 */
package com.calralia.osgi.data

import com.calralia.osgi.OSGiPlugin
import java.io.File
import java.io.IOException
import java.util.Enumeration
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

class ModuleDatabase(private val logger: Logger) {

    /**
     * Keyed by the name given to addModule, not by the manifest's symbolic name; registering the
     * same name again replaces the manifest.
     */
    private val modules = ConcurrentHashMap<String, OSGIManifest>()
    /**
     * Maps a package to the module names exporting it, in registration order; resolution only ever
     * uses the first entry.
     */
    private val modulesExports = ConcurrentHashMap<String, LinkedList<String>>()
    private val binaries = ConcurrentHashMap<String, AbstractModule>()
    private val binariesExports = ConcurrentHashMap<String, LinkedList<String>>()

    fun modulesSize(): Int {
        return modules.size
    }

    fun binariesSize(): Int {
        return binaries.size
    }

    fun addModule(moduleName: String, manifest: OSGIManifest) {
        modules[moduleName] = manifest
        // Remember what we export
        for(e in manifest.exports){
            // A package that is already exported only triggers a warning, and the new module is
            // appended behind the others, so lookups keep resolving to the first registrant.
            var moduleList = modulesExports.get(e)
            if(moduleList == null){
                moduleList = LinkedList()
            } else if(moduleList.isNotEmpty()) {
                logger.warn("${manifest.getEntry("Bundle-SymbolicName")} exports ${e} which is already registered and exported from $moduleList")
            }
            moduleList.add(moduleName)
            modulesExports.put(e, moduleList)
        }

        logger.info("{}: Added: {} as bundle to the Module-Database", OSGiPlugin.PLUGIN_NAME, moduleName)
    }

    fun modulesIterator(): Enumeration<String> {
        return modules.keys()
    }

    fun getModule(moduleName: String): OSGIManifest? = modules[moduleName]

    @Throws(IOException::class)
    fun addBinaryModules(vararg files: File) {
        files.forEach { file ->
            val module = when {
                // A plain file is treated as a jar and a directory as a class directory, which
                // reads its local files before its exports are indexed below.
                file.isFile -> JarModule(file)
                file.isDirectory -> BinDirModule(file).apply { readLocalFiles() }
                else -> throw IOException("Don't know how to handle ${file.absolutePath}")
            }
            // Remember what we export
            for(e in module.exportedPackages) {
                var moduleList = binariesExports.get(e)
                if (moduleList == null) {
                    moduleList = LinkedList()
                } else if (moduleList.isNotEmpty()) {
                    logger.warn("${module.name} exports binary ${e} which is already registered and exported from $moduleList")
                }
                moduleList.add(module.name)
                binariesExports.put(e, moduleList)
            }

            // A module of the same name stays in place and the exception names it.
            val prev = binaries.putIfAbsent(module.name, module)
            if (prev != null) {
                // The throw stops the loop, so the remaining files in the vararg are not processed
                // and the summary log below is skipped.
                duplicateModule(prev, module)
            }
        }
        logger.info("{}: Added binary modules to the Module-Database", OSGiPlugin.PLUGIN_NAME)
    }

    @Throws(IOException::class)
    private fun duplicateModule(first: AbstractModule, module: AbstractModule) {
        throw IOException("Trying to add duplicate module ${module.file.absolutePath}. Other module is ${first.file.absolutePath}.")
    }

    @Throws(GradleException::class)
    fun getModuleDependencies(moduleName: String): ModuleDependencies {
        // Precondition: moduleName must have been registered through addModule, otherwise the
        // non-null assertion throws.
        val myManifest = modules[moduleName]!!
        val myImports = myManifest.imports
        val myDependencies = ModuleDependencies()

        // Required Bundles
        val requiredBundles = myManifest.requiredBundles
        // The fragment host is resolved exactly like a required bundle.
        requiredBundles.addAll(myManifest.fragmentHost)

        // Each bundle is checked against source modules, then binaries, then the optional flag,
        // and only then fails. For example, a bundle present both as a project and as a binary
        // adds only the project.
        for (reqBundle in requiredBundles) {
            // ignore the system.bundle
            if (reqBundle.packageName == "system.bundle") {
                continue
            }
            // Search for the Bundle in the Modules
            val projectName = searchProjectsForBundle(reqBundle)
            if (projectName != null) {
                myDependencies.addProject(projectName)
                continue
            }
            // Search for it in the Binary-Modules
            val binaryModule = searchBinariesForBundle(reqBundle)
            if(binaryModule !=null){
                myDependencies.addBinary(binaryModule.file)
                continue
            }
            // if the bundle is optional, it's ok
           if (reqBundle.isOptional) {
               continue
           }

            throw GradleException("OSGi-Plugin: Could not find required Bundle: ${reqBundle.packageName} for: $moduleName in Module-Database")

        }

        // Imports
        for(current in myImports){
            // If you export and import the same package,
            // don't try to get the depencies for that package
            if(myManifest.exports.contains(current.packageName)){
                logger.warn("$moduleName: is importing and exporting the same Package!")
                continue
            }
            // if the package is part of JDK, it's ok
            if(JDK.exports(current.packageName)){
                continue
            }

            val export = current.packageName
            // Search the Modules for an export
            val projectName = searchModulesForExport(export)
            if (projectName != null) {
                myDependencies.addProject(projectName)
                continue
            }
            // Search the Binary-Modules for an export
            val binaryModule = searchBinariesForExport(export)
            if(binaryModule !=null){
                myDependencies.addBinary(binaryModule.file)
                continue
            }

            // If it's optional, it's ok
            if(current.isOptional) {
                continue
            }
            throw GradleException("OSGi-Plugin: Couldn't find required Export: ${current.packageName} for: $moduleName in Module-Database ")
        }

        // all dependencies fulfilled
        return myDependencies

    }

    /**
     * Matches the bundle name against the addModule keys, so a project is only found when it was
     * registered under that name.
     */
    private fun searchProjectsForBundle(reqBundle: RequiredBundle): String?{
        return if (modules.containsKey(reqBundle.packageName)) {
            // Is there a project for the bundle
            reqBundle.packageName

        }
        else {
            null
        }
    }

    /**
     * Linear scan over every binary. When several share a symbolic name, which one is returned
     * follows the map's unspecified iteration order.
     */
    private fun searchBinariesForBundle(reqBundle: RequiredBundle) = binaries.values.find {
        it.symbolicName == reqBundle.packageName
    }

    /**
     * Takes the first binary name that exported the package and looks the module up by that name.
     */
    private fun searchBinariesForExport(export: String): AbstractModule? {
        val moduleList = binariesExports.get(export)
        if (moduleList == null) return null;
        return binaries.get(moduleList.first)
    }

    private fun searchModulesForExport(export: String): String? {
        val moduleList = modulesExports.get(export)
        if (moduleList == null) return null
        // Lists in this index are created and filled in the same step, so they are never empty
        // here and first cannot fail.
        return moduleList.first
    }
}
