/*
 * Reads a bundle's identity from a jar: the constructor names it from the manifest's
 * Bundle-SymbolicName, and both classpaths are just the jar's absolute path.
 */
package com.calralia.osgi.data;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Implements a bundle read from a jar file.
 *
 */
public class JarModule extends AbstractModule {

    public JarModule(File file) throws IOException {
        super(file);

        JarFile jarFile = new JarFile(file);
        try {

            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                osgiManifest = new OSGIManifest(manifest);
                name = osgiManifest.getEntry("Bundle-SymbolicName");
            }

            // When the manifest gave no name, the file name is used; for example, lib.jar is named
            // lib.jar.
            if (name == null) {
                name = file.getName();
            }
        } finally {
            // The jar is closed in finally, so it is released even if reading the manifest throws.
            jarFile.close();
        }
    }

    @Override
    protected Set<String> getExportedClasspath() {
        Set<String> retval = new HashSet<String>();
        retval.add(file.getAbsolutePath());
        return Collections.unmodifiableSet(retval);
    }

    @Override
    protected Set<String> getRuntimeClasspath() {
        return getExportedClasspath();
    }
    
    

}
