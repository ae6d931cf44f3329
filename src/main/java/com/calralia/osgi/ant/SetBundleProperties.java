package com.calralia.osgi.ant;

import com.calralia.osgi.data.AbstractModule;
import com.calralia.osgi.data.DirModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 *  This ant task parses the Manifest.mf file inside the provided directory and sets all dependencies as ant properties.
 *
 */
public class SetBundleProperties extends Task {

    private File dir;
    private String currentBundle;
    private String buildType;
    private Path classpath;
    

    /**
     * Sets the directory to read the Manifest.mf from.
     * @param dir
     */
    public void setDir(File dir) {
        this.dir = dir;
    }

    /**
     * Sets the bundle name.
     * @param currentBundle
     */
    public void setCurrentBundle(String currentBundle) {
        this.currentBundle = currentBundle;
    }

    /**
     * Sets the build type.
     * @param buildType
     */
    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }
    
    /**
     * Creates the classpath for the SetBundleProperties task.
     */
    public Path createClasspath() {
        // Each call replaces the previous Path, so only the last nested classpath element is used.
        classpath = new Path(getProject());
        return classpath;
    }
    
    
    @Override
    public void execute() throws BuildException {
        // classpath stays null if the build file declares no nested classpath element.
        log("using classpath: "+classpath, Project.MSG_DEBUG);
        List<AbstractModule> classpathModules;
        try {
            // The unqualified Tools here is the helper in this package, not
            // com.calralia.osgi.Tools.
            classpathModules = Tools.readClasspathModules(classpath);
        } catch (IOException e) {
            throw new BuildException(e.getMessage(), e);
        }
        DirModule module;
        try {
            // Jars from the bundle's jars folder are appended to classpathModules as a side
            // effect.
            module = com.calralia.osgi.Tools.readModule(classpathModules, new File(dir, currentBundle));
        } catch (IOException e) {
            throw new BuildException(e.getMessage(), e);
        }
        List<AbstractModule> allModules = new ArrayList<AbstractModule>(classpathModules.size()+1);
        allModules.addAll(classpathModules);
        // The bundle is added last, so in the by-name index it replaces a classpath module with
        // the same name.
        allModules.add(module);
        for (AbstractModule tmpModule : allModules) {
            try {
                // Every module, including classpath jars, resolves its dependencies against all
                // modules read so far.
                tmpModule.computeDependencies(com.calralia.osgi.Tools.calculateModulesByName(allModules), com.calralia.osgi.Tools.calculateModulesByPackage(allModules), com.calralia.osgi.Tools.calculateModulesByFilename(allModules), true);
            } catch (Exception e) {
                throw new BuildException(e.getMessage(), e);
            }
        }
        // Properties are set only for the bundle itself, after every dependency has been computed.
        Tools.setProjectProperties(getProject(), module, buildType);
    }

}
