/*
 * Tests how ModuleDatabase resolves a project's manifest against other projects and against binary
 * bundles. Binaries are registered by file and projects by name with their parsed OSGIManifest.
 * getModuleDependencies splits the result into project names and binary files. A required package
 * or bundle that cannot be found raises a GradleException naming it.
 */
package com.calralia.osgi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.osgi.TestFiles;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.gradle.api.GradleException;
import org.gradle.api.logging.Logging;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleDatabaseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty
     * database.
     */
    private final ModuleDatabase database = new ModuleDatabase(Logging.getLogger(ModuleDatabaseTest.class));

    @Test
    public void resolvesSourceProjectsBeforeBinaries() throws IOException {
        File sharedJar = TestFiles.jar(temp.newFile("shared.jar"), "Bundle-SymbolicName: shared", "Export-Package: shared.pkg");
        File onlyJar = TestFiles.jar(temp.newFile("only.jar"), "Bundle-SymbolicName: only", "Export-Package: only.pkg");
        // A folder bundle whose Bundle-ClassPath is "." is registered as a binary alongside the
        // jars.
        File binaryFolder = TestFiles.bundle(temp.newFolder("folder.bundle"), "Bundle-SymbolicName: folder.bundle", "Bundle-ClassPath: .", "Export-Package: folder.pkg");
        database.addBinaryModules(sharedJar, onlyJar, binaryFolder);
        // shared exists both as a project and as a jar with the same name and package; only the
        // project is expected to be picked.
        database.addModule("shared", manifest("shared", "Bundle-SymbolicName: shared", "Export-Package: shared.pkg"));
        database.addModule("host", manifest("host", "Bundle-SymbolicName: host"));
        // The optional gone bundle and gone.pkg, system.bundle, app's own app.pkg and the platform
        // javax.xml.parsers must neither fail nor appear in the result; the Fragment-Host adds
        // host.
        database.addModule("app", manifest("app", "Bundle-SymbolicName: app", "Require-Bundle: shared,gone;resolution:=optional,system.bundle",
                "Fragment-Host: host", "Export-Package: app.pkg",
                "Import-Package: shared.pkg,only.pkg,folder.pkg,app.pkg,javax.xml.parsers,gone.pkg;resolution:=optional"));

        ModuleDependencies dependencies = database.getModuleDependencies("app");

        assertEquals(new HashSet<String>(Arrays.asList("shared", "host")), dependencies.getProjects());
        // onlyJar is reached through only.pkg and binaryFolder through folder.pkg; sharedJar is
        // left out because the project wins.
        assertEquals(new HashSet<File>(Arrays.asList(onlyJar, binaryFolder)), dependencies.getBinaries());
    }

    @Test
    public void missingRequiredPackageOrBundleFails() throws IOException {
        database.addModule("app", manifest("app", "Import-Package: nobody.pkg"));
        database.addModule("tool", manifest("tool", "Require-Bundle: nobody.bundle"));
        // Both modules are added before either check, and each message must name the missing item.
        assertFails("app", "nobody.pkg");
        assertFails("tool", "nobody.bundle");
    }

    private void assertFails(String module, String missing) {
        try {
            database.getModuleDependencies(module);
            fail("resolved " + module);
        } catch (GradleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(missing));
        }
    }

    private OSGIManifest manifest(String name, String... headers) throws IOException {
        return new OSGIManifest(new File(TestFiles.bundle(temp.newFolder(name), headers), "META-INF/MANIFEST.MF"));
    }
}
