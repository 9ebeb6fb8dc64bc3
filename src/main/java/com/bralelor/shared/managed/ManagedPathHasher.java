/*
 * Computes a BLAKE3 hash for one managed path below an instance root and returns a Result rather
 * than throwing. The path is first normalised by ManagedPathPolicyParser.checkPath, then checked
 * again after canonical resolution so that it stays inside the root. A file is hashed directly
 * with Blake3Hash.file. A directory is walked, its regular files are sorted by '/'-separated
 * relative path, and each one is fed into a single running digest behind a header of name length,
 * name and size. Cancellation from the hashing layer passes through, and any other failure becomes
 * a failure text.
 */
package com.bralelor.shared.managed;

import com.bralelor.shared.modlist.Blake3Hash;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

/** BLAKE3 of a managed file, or of a managed directory's files in sorted relative-path order. */
public final class ManagedPathHasher {
    private ManagedPathHasher() {}

    /** Never throws except CancellationException; failures are in the Result. */
    public static Result hash(File instanceRoot, String path, ManagedPathPolicy.Type type) {
        String relative;
        try {
            relative = ManagedPathPolicyParser.checkPath(path);
        } catch (IllegalArgumentException bad) {
            return failed(bad.getMessage());
        }
        try {
            File root = instanceRoot.getCanonicalFile();
            File target = new File(root, relative);
            // Canonicalising both sides resolves symbolic links and "..", so a link inside the
            // tree that points outside the root is refused even though its text path passed
            // checkPath.
            if (!target.getCanonicalFile().toPath().startsWith(root.toPath())) {
                return failed("path leaves the instance root: " + relative);
            }
            if (!target.exists()) return failed("missing " + type.wireName() + ": " + relative);
            if (type == ManagedPathPolicy.Type.FILE) {
                if (!target.isFile()) return failed("expected a file but found a directory: " + relative);
                long size = target.length();
                return new Result(Blake3Hash.file(target), "", 1L, size);
            }
            if (!target.isDirectory()) return failed("expected a directory but found a file: " + relative);
            final Path base = target.toPath();
            // The TreeMap orders files by relative path, so the digest does not depend on the
            // order in which the file system lists them. Replacing the separator with '/' makes
            // the keys look the same whatever the platform separator is.
            final TreeMap<String, File> files = new TreeMap<String, File>();
            Files.walkFileTree(base, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    // Only regular files count, so directories, including empty ones, add nothing
                    // to the hash or the counts. walkFileTree does not follow links here, so a
                    // symbolic link's attributes are not those of a regular file and the link is
                    // skipped.
                    if (attributes.isRegularFile()) {
                        files.put(base.relativize(file).toString().replace(File.separatorChar, '/'), file.toFile());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            Blake3Hash.Digest digest = Blake3Hash.digest();
            long total = 0L;
            for (Map.Entry<String, File> file : files.entrySet()) {
                byte[] name = file.getKey().getBytes(StandardCharsets.UTF_8);
                long length = file.getValue().length();
                // The header is a 4-byte name length, the UTF-8 name and an 8-byte size. For
                // "a/b.txt" holding 10 bytes that is 4 + 7 + 8 = 19 bytes, and the 12 in the
                // allocation covers the two fixed fields. Because of this framing, shifting bytes
                // between a name and its content, or between two files, changes the digest input.
                byte[] header = ByteBuffer.allocate(12 + name.length).putInt(name.length).put(name).putLong(length).array();
                digest.update(header, 0, header.length);
                digest.update(file.getValue());
                total += length;
            }
            return new Result(digest.hex(), "", files.size(), total);
        } catch (CancellationException stopped) {
            throw stopped;
        } catch (IOException | RuntimeException failure) {
            return failed("unreadable " + relative + ": " + failure.getClass().getSimpleName() + " " + failure.getMessage());
        }
    }

    /**
     * A failed result carries an empty hash and zero counts.
     */
    private static Result failed(String failure) { return new Result("", failure, 0L, 0L); }

    /** Hash ("" on failure), failure ("" on success; contains "missing" when absent), file count and bytes. */
    public static final class Result {
        public final String hash, failure;
        public final long fileCount, totalBytes;

        Result(String hash, String failure, long fileCount, long totalBytes) {
            this.hash = hash; this.failure = failure; this.fileCount = fileCount; this.totalBytes = totalBytes;
        }

        /**
         * Success is judged only by an empty failure text.
         */
        public boolean succeeded() { return failure.isEmpty(); }
    }
}
