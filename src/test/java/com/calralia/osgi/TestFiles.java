package com.calralia.osgi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes the bundles that the tests read.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /**
     * Writes dir/META-INF/MANIFEST.MF with the header lines and returns dir.
     */
    public static File bundle(File dir, String... headers) throws IOException {
        File manifest = new File(dir, "META-INF/MANIFEST.MF");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), text(headers));
        return dir;
    }

    /**
     * Writes a jar whose manifest has the header lines.
     */
    public static File jar(File file, String... headers) throws IOException {
        file.getParentFile().mkdirs();
        // JarOutputStream writes the manifest as the only entry; with no headers it holds just
        // Manifest-Version, as for the local jars in the tests.
        try (OutputStream out = new JarOutputStream(new FileOutputStream(file), new Manifest(new java.io.ByteArrayInputStream(text(headers))))) {
            out.flush();
        }
        return file;
    }

    private static byte[] text(String... headers) {
        // The final newline ends the last header, which java.util.jar.Manifest drops without one;
        // a header line starting with a space continues the previous one.
        return ("Manifest-Version: 1.0\n" + String.join("\n", headers) + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
