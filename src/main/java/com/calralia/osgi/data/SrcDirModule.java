/*
 * Builds a source-folder bundle's module data from its META-INF/MANIFEST.MF. readLocalFiles loads
 * the manifest into the inherited osgiManifest and fills the classpath set that both classpath
 * getters return, so until it has run that set is empty.
 */
package com.calralia.osgi.data;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides Module functionality for the source directory of a bundle.
 *
 */
public class SrcDirModule extends DirModule {

    /**
     * Absolute paths of the Bundle-ClassPath entries, in manifest order and without duplicates.
     */
    private final Set<String> classpath = new LinkedHashSet<String>();

    public SrcDirModule(File file) {
        super(file);
    }

    @Override
    public void readLocalFiles() throws IOException {
        File manifestFile = new File(file, "META-INF/MANIFEST.MF");
        if (!manifestFile.isFile()) {
            throw new IOException("Bundle " + getName() + " has no " + manifestFile.getAbsolutePath());
        }
        osgiManifest = new OSGIManifest(manifestFile);
        for (String classpathEntry : osgiManifest.getListEntry("Bundle-ClassPath")) {
            // "." stands for the bundle folder itself and is left out, so a manifest listing only
            // "." gives an empty set, while "lib/a.jar" becomes <bundle folder>/lib/a.jar.
            if (!classpathEntry.equals(".")) {
                classpath.add(new File(file, classpathEntry).getAbsolutePath());
            }
        }
    }

    @Override
    protected Set<String> getExportedClasspath() {
        // Compile time and run time see the same set, the field itself.
        return classpath;
    }

    @Override
    protected Set<String> getRuntimeClasspath() {
        return classpath;
    }
}
