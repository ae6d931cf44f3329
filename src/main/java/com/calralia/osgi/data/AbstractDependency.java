package com.calralia.osgi.data;

/**
 * Base class for any dependency.
 *
 */
abstract class AbstractDependency {

    private final String packageName;
    
    private final boolean optional;
    
    /**
     * Initializes a new {@link AbstractDependency}.
     * @param packageName The package name
     * @param optional True if the dependency is optional
     */
    public AbstractDependency(String packageName, boolean optional) {
        this.packageName = packageName;
        this.optional = optional;
    }

    /**
     * Gets the packageName
     *
     * @return The packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Gets the optional
     *
     * @return The optional
     */
    public boolean isOptional() {
        return optional;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the package name, so optional and required entries for one
        // package count as one in a set.
        return packageName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any subclass matches, so a BundleImport and a RequiredBundle with the same name are
        // equal.
        if (!(obj instanceof AbstractDependency)) {
            return false;
        }
        AbstractDependency other = (AbstractDependency) obj;
        if (null == this.packageName) {
            return null == other.packageName;
        } else {
            return this.packageName.equals(other.packageName);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        if (optional) {
            // Renders a manifest-style entry, e.g. "org.foo; resolution=optional".
            sb.append("; resolution=optional");
        }
        return sb.toString();
    }
}
