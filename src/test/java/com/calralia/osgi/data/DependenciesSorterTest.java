/*
 * Checks that DependenciesSorter puts each module after what it depends on and reports dependency
 * cycles. source builds a folder bundle and reads its manifest at once. computeDependencies then
 * resolves every module strictly against all the modules passed in. Sorting only happens after
 * that, because the sorter works from the computed dependencies.
 */
package com.calralia.osgi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.osgi.TestFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependenciesSorterTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void putsModulesIntoBuildOrder() throws Exception {
        AbstractModule lib = new JarModule(TestFiles.jar(temp.newFile("lib.jar"), "Bundle-SymbolicName: lib", "Export-Package: lib.pkg"));
        // app needs core by bundle name and base by package; core needs lib by package.
        AbstractModule app = source("app", "Require-Bundle: core", "Import-Package: base.pkg");
        AbstractModule core = source("core", "Import-Package: lib.pkg");
        AbstractModule base = source("base", "Export-Package: base.pkg");
        // A module without dependencies that ships jars is built before the others.
        TestFiles.jar(new File(base.getFile(), "jars/util.jar"));
        List<AbstractModule> appModules = Arrays.asList(app, core, base);
        // lib must be included so that core's import of lib.pkg resolves in strict mode.
        computeDependencies(lib, app, core, base);

        // Binary modules come first and are followed by the app modules, each placed after its
        // dependencies, giving lib, base, core, app.
        assertEquals(Arrays.asList(lib, base, core, app), new DependenciesSorter().sortDependencies(Arrays.asList(lib), appModules));
    }

    @Test
    public void cycleThrowsNamingThePath() throws Exception {
        AbstractModule first = source("first", "Require-Bundle: second");
        AbstractModule second = source("second", "Require-Bundle: first");
        computeDependencies(first, second);
        try {
            // No binaries here; the two modules require each other.
            new DependenciesSorter().sortDependencies(new ArrayList<AbstractModule>(), Arrays.asList(first, second));
            fail("no cycle found");
        } catch (Exception e) {
            // The path repeats its starting module to close the loop.
            assertTrue(e.getMessage(), e.getMessage().endsWith("first,second,first"));
        }
    }

    private AbstractModule source(String name, String... headers) throws Exception {
        // temp.newFolder fails on a name that already exists, so each name is used once per test.
        DirModule module = new SrcDirModule(TestFiles.bundle(temp.newFolder(name), headers));
        module.readLocalFiles();
        return module;
    }

    private static void computeDependencies(AbstractModule... modules) throws Exception {
        List<AbstractModule> all = Arrays.asList(modules);
        for (AbstractModule module : all) {
            AbstractModuleTest.compute(module, all, true);
        }
    }
}
