/*
 * Models a compiled bundle directory whose class path is read from its META-INF/MANIFEST.MF:
 * readLocalFiles parses the manifest and records each Bundle-ClassPath entry, and the two
 * classpath getters later pass those entries through addBundlePath together with the directory.
 */
package com.calralia.osgi.data;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides Module functionality for directories containing only the compiled version of a bundle.
 *
 */
public class BinDirModule extends DirModule {
    
    private final Set<String> exportedClasspath = new HashSet<String>();
    
    private final Set<String> runtimeClasspath = new HashSet<String>();
    
    public BinDirModule(File file) {
        super(file);
    }

    /**
     * This method retrieves all default information from a MANIFEST.MF file.
     * @param manifestFile
     * @throws IOException
     */
    private void readFiles(final File manifestFile) throws IOException {
        // A missing or zero-length manifest is skipped without error, which leaves both sets empty
        // and osgiManifest unassigned here.
        if (manifestFile.exists() && (manifestFile.length() != 0)) {
            osgiManifest = new OSGIManifest(manifestFile);
            final Set<String> entries = osgiManifest.getListEntry("Bundle-ClassPath");
            if (0 == entries.size()) {
                throw new IOException("Bundle " + getName() + " does not have the Bundle-ClassPath defined.");
            }
            for (String classpathEntry : entries) {
                // The "." entry is dropped, so a Bundle-ClassPath listing only "." ends with both
                // sets empty.
                if (classpathEntry.equals(".")) {
                    continue;
                }
                runtimeClasspath.add(classpathEntry);
                // Each kept entry goes into both sets, so the exported and runtime classpaths hold
                // the same entries.
                exportedClasspath.add(classpathEntry);
            }
        }
    }

    @Override
    public void readLocalFiles() throws IOException {
        readFiles(new File(file, "/META-INF/MANIFEST.MF"));
    }

    @Override
    protected Set<String> getExportedClasspath() {
        return Collections.unmodifiableSet(addBundlePath(file, exportedClasspath));
    }
    
    @Override
    protected Set<String> getRuntimeClasspath() {
        return Collections.unmodifiableSet(addBundlePath(file, runtimeClasspath));
    }
}
