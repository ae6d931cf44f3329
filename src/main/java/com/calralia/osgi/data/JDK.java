package com.calralia.osgi.data;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Knows the packages that the running Java platform provides.
 *
 */
public final class JDK {

    /**
     * The packages that the platform's modules export to everyone.
     */
    private static final Set<String> PACKAGES = ModuleFinder.ofSystem().findAll().stream()
            .map(ModuleReference::descriptor)
            .flatMap(descriptor -> descriptor.exports().stream())
            .filter(exports -> !exports.isQualified())
            .map(ModuleDescriptor.Exports::source)
            .collect(Collectors.toSet());

    private JDK() {
    }

    /**
     * Built once when the class loads, from the system modules of the running platform. Packages
     * exported only to chosen modules are not counted, so they give false.
     */
    public static boolean exports(String packageName) {
        return PACKAGES.contains(packageName);
    }
}
