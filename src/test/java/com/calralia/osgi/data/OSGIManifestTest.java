/*
 * Checks how OSGIManifest parses OSGi headers from a file or from an in-memory Manifest. getEntry
 * gives the bare value without its attributes, and getExports gives package names. getImports and
 * getRequiredBundles give objects that keep the optional resolution, and getFragmentHost gives a
 * list. Absent headers give empty lists. A file that cannot be read makes the constructor throw
 * IOException.
 */
package com.calralia.osgi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calralia.osgi.TestFiles;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSGIManifestTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsTheHeadersOfAManifestFile() throws IOException {
        // The line starting with a space continues the previous one in the jar manifest format, so
        // the imports read "...optional,c.d". The comma inside the quoted uses value must not
        // split the exports.
        File bundle = TestFiles.bundle(temp.getRoot(),
                "Bundle-SymbolicName: a.b;singleton:=true",
                "Export-Package: e.f;uses:=\"a.b,c.d\";version=1, g.h",
                "Import-Package: a.b;version=\"[1.0,2.0)\";resolution:=optional,",
                " c.d",
                "Require-Bundle: r.s;bundle-version=\"[3.0,4.0)\",t.u;resolution:=optional",
                "Fragment-Host: host.bundle;bundle-version=\"1.0\"");
        OSGIManifest manifest = new OSGIManifest(new File(bundle, "META-INF/MANIFEST.MF"));

        assertEquals("a.b", manifest.getEntry("Bundle-SymbolicName"));
        // A missing single header gives null here, while the list getters give empty lists.
        assertNull(manifest.getEntry("Bundle-Activator"));
        assertEquals(Arrays.asList("e.f", "g.h"), Arrays.asList(manifest.getExports().toArray()));

        List<BundleImport> imports = manifest.getImports();
        assertEquals(2, imports.size());
        assertEquals("a.b", imports.get(0).getPackageName());
        assertTrue(imports.get(0).isOptional());
        assertEquals("c.d", imports.get(1).getPackageName());
        assertFalse(imports.get(1).isOptional());

        List<RequiredBundle> required = manifest.getRequiredBundles();
        // toString keeps the optional resolution but drops bundle-version.
        assertEquals("[r.s, t.u; resolution=optional]", required.toString());
        assertEquals("[host.bundle]", manifest.getFragmentHost().toString());
        // Each call gives a fresh list, so adding to one leaves the manifest as it is.
        required.addAll(manifest.getFragmentHost());
        assertEquals(2, manifest.getRequiredBundles().size());
    }

    @Test
    public void absentHeadersAreEmpty() throws IOException {
        // An empty Manifest has no main attributes at all.
        OSGIManifest manifest = new OSGIManifest(new java.util.jar.Manifest());
        assertTrue(manifest.getListEntry("Bundle-ClassPath").isEmpty());
        assertTrue(manifest.getImports().isEmpty());
        assertTrue(manifest.getFragmentHost().isEmpty());
    }

    @Test(expected = IOException.class)
    public void unreadableFileThrows() throws IOException {
        // The parent folder does not exist, so the read fails in the constructor.
        new OSGIManifest(new File(temp.getRoot(), "missing/MANIFEST.MF"));
    }
}
