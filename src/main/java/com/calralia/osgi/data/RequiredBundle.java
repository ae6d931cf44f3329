/*
 * Names a required bundle and whether it is optional; equality and hashing use only the stored
 * name.
 */
package com.calralia.osgi.data;

/**
 * Represents a bundle dependency.
 *
 */
public final class RequiredBundle extends AbstractDependency {

    public RequiredBundle(String packageName, boolean optional) {
        super(packageName, optional);
    }

}
