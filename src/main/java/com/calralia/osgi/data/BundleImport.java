package com.calralia.osgi.data;

/**
 * Represents a bundle import dependency in the manifest file.
 *
 */
public final class BundleImport extends AbstractDependency {

    public BundleImport(String packageName, boolean optional) {
        super(packageName, optional);
    }
    
    /**
     * Makes a mandatory import; resolution=optional is never added.
     */
    public BundleImport(String packageName) {
        this(packageName, false);
    }

}
