/*
 * Runs the plugin, both the current one and the deprecated one, over small workspaces built in a
 * temporary folder through GradleExample.build, then checks what each subproject ends up with.
 * assertWired lays out a target platform holding one jar, two bundles and a command-line tool. It
 * then compares the project types, the archives artifacts and the dependency lines of each
 * configuration. The other tests cover a target platform folder with no jars under the deprecated
 * plugin, and an import that nothing exports, which must fail the build.
 */
package com.calralia.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.build.ProjectType;
import com.calralia.build.projecttype.scanner.ProjectTypeExtension;
import com.calralia.build.projecttype.scanner.ProjectTypeScannerPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.tasks.bundling.Jar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSGiPluginTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so every workspace starts
     * empty.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void osgiPluginWiresTheWorkspace() throws IOException {
        assertWired(OSGiPlugin.class);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedOsgiPluginWiresTheWorkspace() throws IOException {
        assertWired(OsgiPlugin.class);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedOsgiPluginTakesATargetPlatformWithoutJars() throws IOException {
        // The folder has no jars subfolder, so scanning alone would not make it a target platform.
        new File(temp.getRoot(), "platform").mkdir();
        // With a null plugin the projects are built with no plugin applied, which leaves room to
        // set the type before the plugin runs.
        Project root = GradleExample.build(temp.getRoot(), null);
        Project platform = root.project("platform");
        // The scanner finds no marker file here and sets UNKNOWN, and the next line overrides
        // that.
        platform.getPluginManager().apply(ProjectTypeScannerPlugin.class);
        platform.getExtensions().getByType(ProjectTypeExtension.class).getType().set(ProjectType.TARGET_PLATFORM);
        root.getPluginManager().apply(OsgiPlugin.class);
        // Passes only when a target platform without a jars folder yields no artifacts instead of
        // an error.
        assertTrue(platform.getConfigurations().getByName("archives").getArtifacts().isEmpty());
    }

    @Test
    public void packageThatNobodyExportsFailsTheBuild() throws IOException {
        File workspace = temp.getRoot();
        // app imports a package that no bundle exports and the JDK does not provide, and the
        // import is not marked resolution:=optional.
        TestFiles.bundle(new File(workspace, "app"), "Bundle-SymbolicName: app", "Import-Package: nobody.pkg");
        try {
            GradleExample.build(workspace, OSGiPlugin.class);
            // fail throws an AssertionError, which the RuntimeException catch below does not
            // catch.
            fail("the build went on");
        } catch (RuntimeException e) {
            StringBuilder messages = new StringBuilder();
            // The error may be wrapped, so every message in the cause chain is searched for the
            // package name.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                messages.append(cause.getMessage());
            }
            assertTrue(messages.toString(), messages.toString().contains("nobody.pkg"));
        }
    }

    private void assertWired(Class<? extends Plugin<Project>> plugin) throws IOException {
        File workspace = temp.getRoot();
        // lib.jar inside platform/jars makes platform a target platform, and it exports lib.pkg.
        File lib = TestFiles.jar(new File(workspace, "platform/jars/lib.jar"), "Bundle-SymbolicName: lib", "Export-Package: lib.pkg");
        // api imports lib.pkg, so api's implementation gets lib.jar as a file dependency.
        TestFiles.bundle(new File(workspace, "api"), "Bundle-SymbolicName: api", "Export-Package: api.pkg", "Import-Package: lib.pkg");
        // app requires api by name, and getEntry strips ";singleton:=true". api.pkg comes from
        // api, javax.xml.parsers from the JDK, and gone.pkg is optional, so none of them fails the
        // build.
        TestFiles.bundle(new File(workspace, "app"), "Bundle-SymbolicName: app;singleton:=true", "Require-Bundle: api",
                "Import-Package: api.pkg,javax.xml.parsers,gone.pkg;resolution:=optional", "Bundle-ClassPath: .,jars/local.jar");
        // tool has a .classpath but no manifest, so it scans as CLT, and its /api and /platform
        // entries are relative to the root.
        new File(workspace, "tool").mkdir();
        Files.write(new File(workspace, "tool/.classpath").toPath(), ("<classpath><classpathentry kind=\"src\" path=\"src\"/>"
                + "<classpathentry kind=\"src\" path=\"/api\"/><classpathentry kind=\"lib\" path=\"/platform/jars/lib.jar\"/></classpath>").getBytes());

        Project root = GradleExample.build(workspace, plugin);

        assertEquals(ProjectType.TARGET_PLATFORM, root.project("platform").getExtensions().getByType(ProjectTypeExtension.class).getType().get());
        assertEquals(ProjectType.CLT, root.project("tool").getExtensions().getByType(ProjectTypeExtension.class).getType().get());
        // getSingleFile also proves that there is exactly one artifact.
        assertEquals(lib, root.project("platform").getConfigurations().getByName("archives").getArtifacts().getFiles().getSingleFile());
        String localJar = "file " + new File(workspace, "app/jars/local.jar");
        assertEquals(set("file " + lib), dependencies(root, "api", "implementation"));
        // "." adds no file, and lib.jar, which api uses, is not among app's own compile
        // dependencies.
        assertEquals(set("project :api", localJar), dependencies(root, "app", "implementation"));
        assertEquals(set(localJar), dependencies(root, "app", "runtime"));
        // Class-Path keeps "." and the order of Bundle-ClassPath.
        assertEquals(". jars/local.jar", ((Jar) root.project("app").getTasks().getByName("jar")).getManifest().getAttributes().get("Class-Path"));
        // api/build/classes/java/test is the test classes folder of api, present because app
        // depends on api.
        assertTrue(dependencies(root, "app", "testImplementation").contains("file " + new File(workspace, "api/build/classes/java/test")));
        // The leading "/" of the lib entry is resolved against the workspace root, so the file is
        // the platform's jar.
        assertEquals(set("project :api", "file " + lib), dependencies(root, "tool", "implementation"));
    }

    /**
     * Flattens one configuration into describe's lines, and as a set it ignores their order and
     * duplicates.
     */
    private static Set<String> dependencies(Project root, String project, String configuration) {
        Set<String> descriptions = new HashSet<String>();
        for (Dependency dependency : root.project(project).getConfigurations().getByName(configuration).getDependencies()) {
            descriptions.addAll(Arrays.asList(GradleExample.describe(dependency)));
        }
        return descriptions;
    }

    private static Set<String> set(String... elements) {
        return new HashSet<String>(Arrays.asList(elements));
    }
}
