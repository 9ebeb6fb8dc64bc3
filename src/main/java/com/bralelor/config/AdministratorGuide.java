/*
 * Ships a plain-text guide inside the jar and either copies it to disk once or returns it as a
 * string. installIfMissing leaves an existing file alone, creates parent directories, streams the
 * resource into a sibling ".tmp" file and renames that into place. bundledText reads the whole
 * resource as UTF-8. Both close the resource stream in finally and turn failures into log warnings
 * or fallback text instead of exceptions.
 */
package com.bralelor.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Logger;

public final class AdministratorGuide {
    /**
     * Classpath location of the bundled administrator guide.
     */
    public static final String RESOURCE = "/assets/bralelor/HOW_TO_USE.txt";
    /**
     * Fixes the decoding used by bundledText so the guide reads the same whatever the platform
     * default charset is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private AdministratorGuide() {
    }

    /**
     * Copies the bundled guide to {@code target} if no file exists there yet,
     * writing through a temporary file that is then renamed into place.
     * Failures are logged and otherwise ignored.
     */
    public static void installIfMissing(File target, Logger logger) {
        if (target.isFile()) {
            return;
        }
        File parent = target.getParentFile();
        // mkdirs also returns false when another thread created the directory first, so the second
        // isDirectory check accepts that case instead of warning.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            logger.warn("[BraleLor] Could not create the administrator-guide directory: " + parent);
            return;
        }
        InputStream input = AdministratorGuide.class.getResourceAsStream(RESOURCE);
        if (input == null) {
            logger.warn("[BraleLor] Bundled administrator guide is missing; "
                    + target + " was not created.");
            return;
        }
        // With a null parent this resolves like a bare file name, so the temporary file still sits
        // beside the target.
        File temporary = new File(parent, target.getName() + ".tmp");
        try {
            copy(input, temporary);
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the cleanup and warning below.
            if (!temporary.renameTo(target)) {
                throw new IOException("could not rename temporary guide");
            }
            logger.info("[BraleLor] Installed administrator guide: " + target);
        } catch (IOException exception) {
            // The delete result is ignored; a leftover temporary file only means a later attempt
            // overwrites it.
            temporary.delete();
            logger.warn("[BraleLor] Could not install administrator guide at " + target
                    + "; continuing without it.", exception);
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the bundled guide as UTF-8 text, or a short explanatory message
     * if the resource is missing or cannot be read.
     */
    public static String bundledText() {
        InputStream input = AdministratorGuide.class.getResourceAsStream(RESOURCE);
        if (input == null) {
            return "BraleLor documentation is unavailable (bundled resource missing).";
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads in 4096-byte chunks until read returns -1, so a guide of any length is joined
            // in order.
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return new String(output.toByteArray(), UTF_8);
        } catch (IOException exception) {
            return "BraleLor documentation could not be read: " + exception.getMessage();
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Closes only the output it opens, even when a read fails; the input stream belongs to the
     * caller and is closed there.
     */
    private static void copy(InputStream input, File target) throws IOException {
        FileOutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } finally {
            output.close();
        }
    }
}
