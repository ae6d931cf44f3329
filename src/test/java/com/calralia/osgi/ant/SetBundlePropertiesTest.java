/*
 * Runs the setBundleProperties Ant task through a generated build file and checks the properties
 * it sets or the failure it raises. Each test lays out bundles in a temporary folder with
 * TestFiles. Then run writes build.xml naming the workspace, the current bundle and a classpath,
 * configures a fresh Project and executes target "set". Its Project is returned so that the
 * properties the task left can be read.
 */
package com.calralia.osgi.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.osgi.TestFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetBundlePropertiesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void setsTheClasspathsOfTheBundle() throws IOException {
        File workspace = temp.getRoot();
        // api is a folder bundle that exports api.pkg, imports lib.pkg and lists libs/extra.jar on
        // its Bundle-ClassPath; extra.jar is never written, yet its path is still expected in the
        // result.
        File api = TestFiles.bundle(new File(workspace, "api"), "Bundle-SymbolicName: api", "Export-Package: api.pkg",
                "Import-Package: lib.pkg", "Bundle-ClassPath: ., libs/extra.jar");
        File lib = TestFiles.jar(new File(workspace, "lib.jar"), "Bundle-SymbolicName: lib", "Export-Package: lib.pkg");
        // A jar with no headers gets a manifest holding only Manifest-Version; it sits at
        // app/jars/local.jar to match app's Bundle-ClassPath entry.
        File local = TestFiles.jar(new File(workspace, "app/jars/local.jar"));
        TestFiles.bundle(new File(workspace, "app"), "Bundle-SymbolicName: app", "Import-Package: api.pkg",
                "Bundle-ClassPath: ., jars/local.jar");

        // Only api and lib go on the task's classpath; app is found as the current bundle inside
        // the workspace.
        Project project = run(workspace, "app", api + File.pathSeparator + lib);

        String extra = new File(api, "libs/extra.jar").getAbsolutePath();
        // Expected order: the api folder, its own extra jar, then lib, which api imports from, and
        // last app's local jar.
        String expected = String.join(File.pathSeparator, api.getAbsolutePath(), extra, lib.getAbsolutePath(), local.getAbsolutePath());
        assertEquals(expected, project.getProperty("app.classpath"));
        assertEquals(expected, project.getProperty("app.runtime.classpath"));
    }

    @Test
    public void bundleWithoutManifestFailsNamingIt() throws IOException {
        new File(temp.getRoot(), "bare").mkdir();
        try {
            // The folder has no META-INF/MANIFEST.MF and the classpath is empty.
            run(temp.getRoot(), "bare", "");
            fail("the task went on");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("bare"));
        }
    }

    private Project run(File workspace, String bundle, String classpath) throws IOException {
        File buildFile = new File(workspace, "build.xml");
        // The file is encoded with the platform default charset, since getBytes takes no argument.
        Files.write(buildFile.toPath(), ("<project default=\"set\">"
                + "<taskdef name=\"setBundleProperties\" classname=\"com.calralia.osgi.ant.SetBundleProperties\"/>"
                + "<target name=\"set\"><setBundleProperties dir=\"" + workspace + "\" currentBundle=\"" + bundle + "\" buildType=\"app\">"
                + "<classpath path=\"" + classpath + "\"/></setBundleProperties></target></project>").getBytes());
        Project project = new Project();
        // init comes before configureProject so that the project's built-in setup is done before
        // the build file is parsed and the taskdef is registered.
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("set");
        return project;
    }
}
