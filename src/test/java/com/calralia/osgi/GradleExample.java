package com.calralia.osgi;

import com.calralia.build.projecttype.scanner.ProjectTypeExtension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.FileCollectionDependency;
import org.gradle.api.artifacts.ProjectDependency;
import org.gradle.api.artifacts.PublishArtifact;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.resources.DefaultResourceLockCoordinationService;
import org.gradle.internal.resources.ResourceLockCoordinationService;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does the host's part for the example and the tests, as no Gradle CLI runs here: builds the root
 * project of a workspace folder and one subproject per folder with Gradle's ProjectBuilder,
 * applies the plugin to the root, and prints what it wired.
 *
 * Usage: GradleExample WORKSPACE [--deprecated]
 */
public class GradleExample {

    public static void main(String[] args) throws IOException {
        // Needs the workspace folder as the first argument.
        File workspace = new File(args[0]).getAbsoluteFile();
        boolean deprecated = args.length > 1 && args[1].equals("--deprecated");
        // OsgiPlugin is deprecated and is still run with --deprecated.
        @SuppressWarnings("deprecation")
        Project root = build(workspace, deprecated ? OsgiPlugin.class : OSGiPlugin.class);

        for (Project project : root.getSubprojects()) {
            // get() throws if a subproject was left without a type.
            System.out.println(project.getName() + ": " + project.getExtensions().getByType(ProjectTypeExtension.class).getType().get());
            for (String name : new String[] {"implementation", "testImplementation", "runtime"}) {
                Configuration configuration = project.getConfigurations().findByName(name);
                // Not every project type gets all three configurations, so absent ones are
                // skipped.
                if (configuration == null) {
                    continue;
                }
                for (Dependency dependency : configuration.getDependencies()) {
                    for (String line : describe(dependency)) {
                        System.out.println("  " + name + " " + relative(workspace, line));
                    }
                }
            }
            // getByName throws for a project without an archives configuration.
            for (PublishArtifact artifact : project.getConfigurations().getByName("archives").getArtifacts()) {
                System.out.println("  archives artifact " + relative(workspace, artifact.getFile().getPath()));
            }
        }
        // ProjectBuilder has no end that would stop Gradle's worker threads.
        System.exit(0);
    }

    /**
     * Builds the workspace's projects and applies the plugin, if any, to the root.
     */
    public static Project build(File workspace, Class<? extends Plugin<Project>> plugin) throws IOException {
        // A fresh Gradle user home keeps each run apart from the user's caches and from other
        // runs.
        File gradleUserHome = Files.createTempDirectory("gradle-user-home").toFile();
        Project root = ProjectBuilder.builder().withProjectDir(workspace).withName(workspace.getName()).withGradleUserHomeDir(gradleUserHome).build();
        ResourceLockCoordinationService locks = ((ProjectInternal) root).getServices().get(ResourceLockCoordinationService.class);
        // Gradle keeps its own files in the hidden .gradle folder.
        File[] folders = workspace.listFiles(folder -> folder.isDirectory() && !folder.isHidden());
        // listFiles gives no fixed order; sorting makes the subproject order, and so the printout,
        // the same on every run.
        Arrays.sort(folders);
        for (File folder : folders) {
            Project project = ProjectBuilder.builder().withParent(root).withProjectDir(folder).withName(folder.getName()).build();
            // ProjectBuilder locks each project for this thread; Gradle configuring the root in
            // parallel mode holds the root's lock only, so the plugin's workers can take the others.
            locks.withStateLock(DefaultResourceLockCoordinationService.unlock(((ProjectInternal) project).getMutationState().getAccessLock()));
        }
        // With null, the projects are only built, so a test can set them up before applying a
        // plugin itself.
        if (plugin != null) {
            root.getPluginManager().apply(plugin);
        }
        return root;
    }

    /**
     * Names a project dependency by its path and a file dependency by its files.
     */
    @SuppressWarnings("deprecation")
    public static String[] describe(Dependency dependency) {
        if (dependency instanceof ProjectDependency) {
            return new String[] {"project " + ((ProjectDependency) dependency).getDependencyProject().getPath()};
        }
        // Any dependency that is not a project dependency must be a file dependency, or the cast
        // throws.
        return ((FileCollectionDependency) dependency).getFiles().getFiles().stream().map(file -> "file " + file.getPath()).toArray(String[]::new);
    }

    private static String relative(File workspace, String line) {
        // Strips the workspace prefix: "/w/app/jars/local.jar" in workspace "/w" becomes
        // "app/jars/local.jar"; paths outside it stay whole.
        return line.replace(workspace.getPath() + File.separator, "");
    }
}
