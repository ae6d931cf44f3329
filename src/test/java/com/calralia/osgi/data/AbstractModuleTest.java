/*
 * Exercises AbstractModule dependency computation and manifest reading on modules built in a
 * temporary folder. compute builds the by-name, by-package and by-filename maps from the full
 * module list with Tools. It passes them, with a strictness flag, to computeDependencies.
 * DependenciesSorterTest reuses compute. The first test shows that strict mode rejects an
 * unresolved required bundle, while lenient mode keeps what does resolve.
 */
package com.calralia.osgi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.osgi.TestFiles;
import com.calralia.osgi.Tools;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractModuleTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void strictnessDecidesOnUnresolvedEntries() throws Exception {
        // The singleton directive follows the symbolic name, yet Require-Bundle: lib is still
        // expected to reach this module.
        AbstractModule lib = new JarModule(TestFiles.jar(temp.newFile("lib.jar"), "Bundle-SymbolicName: lib;singleton:=true", "Export-Package: lib.pkg"));
        // local.jar lies outside the bundle folder but is still expected as a dependency, so
        // jars/local.jar is matched by file name rather than by path.
        AbstractModule local = new JarModule(TestFiles.jar(new File(temp.getRoot(), "elsewhere/local.jar")));
        // own.pkg is both exported and imported, javax.xml.parsers is a platform package,
        // missing.pkg is optional, and jars/inside.jar matches no module; none of these show up
        // among the expected dependencies.
        DirModule bundle = new SrcDirModule(TestFiles.bundle(temp.newFolder("bundle"), "Require-Bundle: lib, missing.bundle",
                "Export-Package: own.pkg", "Import-Package: own.pkg, javax.xml.parsers, missing.pkg;resolution:=optional",
                "Bundle-ClassPath: ., jars/local.jar, jars/inside.jar"));
        // readLocalFiles reads the manifest, so it must run before compute.
        bundle.readLocalFiles();
        List<AbstractModule> all = Arrays.asList(lib, local, bundle);

        try {
            compute(bundle, all, true);
            fail("a missing bundle passed");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.bundle"));
        }
        // The same module is computed again leniently after the strict failure; the set comparison
        // ignores order.
        compute(bundle, all, false);
        assertEquals(new LinkedHashSet<AbstractModule>(Arrays.asList(lib, local)), bundle.getDependencies(false));
    }

    @Test
    public void sourceFolderWithoutManifestThrowsNamingIt() {
        try {
            new SrcDirModule(temp.getRoot()).readLocalFiles();
            fail("read a bundle without manifest");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(temp.getRoot().getName()));
        }
    }

    static void compute(AbstractModule module, List<AbstractModule> all, boolean strict) throws Exception {
        module.computeDependencies(Tools.calculateModulesByName(all), Tools.calculateModulesByPackage(all), Tools.calculateModulesByFilename(all), strict);
    }
}
