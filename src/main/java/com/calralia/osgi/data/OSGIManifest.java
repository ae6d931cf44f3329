package com.calralia.osgi.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;

/**
 * Gives access to the OSGi headers of a MANIFEST.MF.
 *
 */
public class OSGIManifest {

    private final Manifest manifest;

    /**
     * Reads the manifest file.
     * @param manifestFile
     * @throws IOException when the file can't be read
     */
    public OSGIManifest(File manifestFile) throws IOException {
        try (InputStream in = new FileInputStream(manifestFile)) {
            // The stream is closed even when parsing fails.
            this.manifest = new Manifest(in);
        }
    }

    public OSGIManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Returns the value of the header without its attributes and directives, null when absent.
     * "a.b;singleton:=true" gives "a.b".
     */
    public String getEntry(String header) {
        // Header names match case-insensitively, as java.util.jar.Attributes does.
        String value = manifest.getMainAttributes().getValue(header);
        if (value == null) {
            return null;
        }
        // split always returns at least one part, so get(0) never fails, and a ";" inside quotes
        // is not a split point.
        return split(value, ';').get(0).trim();
    }

    /**
     * Returns the names of a comma-separated header in their order, empty when absent.
     */
    public Set<String> getListEntry(String header) {
        Set<String> names = new LinkedHashSet<String>();
        for (AbstractDependency dependency : parse(header)) {
            // A name listed twice is kept once, at its first place.
            names.add(dependency.getPackageName());
        }
        return names;
    }

    public Set<String> getExports() {
        return getListEntry("Export-Package");
    }

    public List<BundleImport> getImports() {
        List<BundleImport> imports = new ArrayList<BundleImport>();
        for (AbstractDependency dependency : parse("Import-Package")) {
            // Only the package name and the optional flag carry over; version and other attributes
            // are dropped.
            imports.add(new BundleImport(dependency.getPackageName(), dependency.isOptional()));
        }
        return imports;
    }

    /**
     * Returns a new list on each call, so callers may add to it.
     */
    public List<RequiredBundle> getRequiredBundles() {
        return parse("Require-Bundle");
    }

    public List<RequiredBundle> getFragmentHost() {
        return parse("Fragment-Host");
    }

    /**
     * Parses each clause of the header; a clause may name several entries before its attributes
     * and directives, and "resolution:=optional" makes all of them optional.
     */
    private List<RequiredBundle> parse(String header) {
        List<RequiredBundle> entries = new ArrayList<RequiredBundle>();
        String value = manifest.getMainAttributes().getValue(header);
        if (value == null) {
            return entries;
        }
        for (String clause : split(value, ',')) {
            List<String> names = new ArrayList<String>();
            boolean optional = false;
            for (String part : split(clause, ';')) {
                String trimmed = part.trim();
                // Whitespace and quotes are removed first, so resolution:="optional" also matches.
                if (trimmed.replaceAll("\\s|\"", "").equals("resolution:=optional")) {
                    optional = true;
                } else if (!trimmed.isEmpty() && !trimmed.contains("=")) {
                    names.add(trimmed);
                }
            }
            for (String name : names) {
                entries.add(new RequiredBundle(name, optional));
            }
        }
        return entries;
    }

    /**
     * Splits at each separator outside double quotes.
     */
    private static List<String> split(String value, char separator) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Every '"' toggles the quote state; an unclosed quote keeps the rest of the value in
            // one part.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        // The tail is always added, so "a," gives "a" and an empty part.
        parts.add(value.substring(start));
        return parts;
    }
}
