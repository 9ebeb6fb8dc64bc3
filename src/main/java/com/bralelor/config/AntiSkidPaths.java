/*
 * Fixes where BraleLor keeps its files: a "bralelor" directory under the Forge config directory
 * that holds the main config, the client manifest export, the administrator guide and the policy
 * files. The constructor creates that directory, and the accessor methods build files inside it
 * from fixed names or from configured policy names. migrate() moves a legacy file from the Forge
 * config directory into the new layout. It first tries an atomic move and otherwise copies to a
 * temporary file, checks the copied length, moves the temporary file into place and then deletes
 * the legacy file.
 */
package com.bralelor.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.Logger;

/** Fixed BraleLor directory layout; legacy files are migrated only by their fixed names. */
public final class AntiSkidPaths {
    public static final String DIRECTORY_NAME = "bralelor";
    public static final String MAIN_CONFIG_NAME = "bralelor.cfg";
    public static final String CLIENT_MANIFEST_NAME = "client-mod-hashes.txt";
    public static final String ADMIN_GUIDE_NAME = "HOW_TO_USE.txt";

    private final File forgeConfigDirectory;
    private final File directory;
    private final Logger logger;

    public AntiSkidPaths(File suggestedConfigFile, Logger logger) {
        // With a null file, or a file that has no parent, the relative directory "config" is used
        // instead.
        File parent = suggestedConfigFile == null ? null : suggestedConfigFile.getParentFile();
        this.forgeConfigDirectory = parent == null ? new File("config") : parent;
        this.directory = new File(forgeConfigDirectory, DIRECTORY_NAME);
        this.logger = logger;
        // If mkdirs() fails, isDirectory() is checked again, so a directory created meanwhile by
        // someone else does not trigger the warning.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            logger.warn("[BraleLor] Could not create config directory: " + directory);
        }
        logger.info("[BraleLor] Using config directory: " + display(directory));
    }

    public File directory() { return directory; }
    public File mainConfig() { return new File(directory, MAIN_CONFIG_NAME); }
    public File clientManifestExport() { return new File(directory, CLIENT_MANIFEST_NAME); }
    public File administratorGuide() { return new File(directory, ADMIN_GUIDE_NAME); }

    /**
     * Resolves a configured policy filename inside the BraleLor directory. Any directory part of
     * the configured name is dropped; an empty name is rejected.
     */
    public File policy(String configuredName) {
        // Only the last name element is kept, so "../x/approved.json" resolves to approved.json
        // inside directory.
        String name = configuredName == null ? "" : new File(configuredName).getName();
        if (name.length() == 0) {
            throw new IllegalArgumentException("BraleLor policy filename is empty");
        }
        return new File(directory, name);
    }

    public void migrateMainConfig(File suggestedConfigFile) {
        migrate(suggestedConfigFile, mainConfig());
    }

    public void migrateLegacyPolicy(String configuredName) {
        File target = policy(configuredName);
        // The legacy copy is expected directly in the Forge config directory under the same bare
        // file name as the target.
        migrate(new File(forgeConfigDirectory, target.getName()), target);
    }

    private void migrate(File legacy, File target) {
        // Nothing is done when there is no legacy file or when it already is the target, for
        // example when both paths resolve to the same canonical file.
        if (legacy == null || same(legacy, target) || !legacy.isFile()) return;
        // An existing target always wins; the legacy file is left where it is and only a warning
        // is logged.
        if (target.exists()) {
            logger.warn("[BraleLor] Legacy file found at " + display(legacy)
                    + "; using " + display(target) + ".");
            return;
        }
        try {
            // An atomic move either places the file completely or leaves it where it was, so no
            // half-written target can appear.
            Files.move(legacy.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            logger.info("[BraleLor] Migrated legacy " + display(legacy) + " -> " + display(target));
            return;
        } catch (AtomicMoveNotSupportedException ignored) {
            // fall through to validated copy
        } catch (IOException moveFailure) {
            logger.debug("[BraleLor] Direct legacy-file move failed; attempting a validated copy",
                    moveFailure);
        }

        // The copy is made inside directory, so the final move stays on the target's filesystem.
        File temporary = new File(directory, target.getName() + ".migration.tmp");
        try {
            Files.copy(legacy.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A copy whose size differs from the source is rejected before it can become the
            // target.
            if (temporary.length() != legacy.length()) throw new IOException("copied length differs from source");
            try {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain move when the filesystem cannot move atomically.
                Files.move(temporary.toPath(), target.toPath());
            }
            // The legacy file is deleted only after the target exists, so a failure here leaves
            // two copies rather than none.
            if (!legacy.delete()) {
                logger.warn("[BraleLor] Migrated " + display(legacy)
                        + " but could not remove the legacy copy.");
            } else {
                logger.info("[BraleLor] Migrated legacy " + display(legacy)
                        + " -> " + display(target));
            }
        } catch (IOException copyFailure) {
            // Removes any partial temporary file; the target was never created, so the next start
            // retries the migration.
            temporary.delete();
            logger.error("[BraleLor] Could not migrate legacy file " + display(legacy)
                    + "; the new location was not activated", copyFailure);
        }
    }

    private boolean same(File first, File second) {
        try {
            // Canonical paths resolve ".." and links; if that throws, absolute paths are compared
            // instead.
            return first.getCanonicalFile().equals(second.getCanonicalFile());
        } catch (IOException ignored) {
            return first.getAbsoluteFile().equals(second.getAbsoluteFile());
        }
    }

    private String display(File file) {
        // Uses forward slashes on every platform and drops a leading "./", so "./config/bralelor"
        // is shown as "config/bralelor".
        String path = file.getPath().replace(File.separatorChar, '/');
        return path.startsWith("./") ? path.substring(2) : path;
    }
}
