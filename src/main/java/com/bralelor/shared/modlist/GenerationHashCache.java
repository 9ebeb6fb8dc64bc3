/*
 * Hashes files with Blake3Hash and remembers each result in a map shared by all instances. The map
 * is keyed by absolute path, and an entry stays valid while the file's length and modification
 * time still match. Each instance keeps its own counters of hits, misses, bytes hashed and time
 * spent. It also reports every real hash attempt to an optional Timing listener.
 */
package com.bralelor.shared.modlist;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/** Reuses a file's BLAKE3 while its path, size and modification time are unchanged. */
public final class GenerationHashCache {
    /** Hears how long each hashed file took and how it ended. */
    public interface Timing {
        void file(long bytes, long nanos, Blake3Hash.Failure status);
    }

    private static final Map<String, Cached> ENTRIES = new ConcurrentHashMap<String, Cached>();

    public long bytes, hits, misses, hashNanos, maxFileNanos;
    private final Timing timing;

    public GenerationHashCache(Timing timingOrNull) { this.timing = timingOrNull; }

    public String hash(File file) throws IOException {
        String key = file.getAbsolutePath();
        long size = file.length(), modified = file.lastModified();
        Cached cached = ENTRIES.get(key);
        // A hit needs both the size and the modification time to equal the stored values. Content
        // is not checked, so a cached hash is reused for any file that keeps both.
        if (cached != null && cached.size == size && cached.modified == modified) {
            hits++;
            return cached.hash;
        }
        misses++;
        long started = System.nanoTime();
        // The status starts as UNREADABLE, so any failure not classified below reaches Timing as
        // unreadable.
        Blake3Hash.Failure status = Blake3Hash.Failure.UNREADABLE;
        try {
            String hash = Blake3Hash.file(file);
            status = Blake3Hash.Failure.NONE;
            // Only files that are actually hashed add to bytes; cache hits do not.
            bytes += size;
            ENTRIES.put(key, new Cached(size, modified, hash));
            return hash;
        } catch (CancellationException stopped) {
            status = Blake3Hash.Failure.CANCELLED;
            throw stopped;
        } catch (IOException failure) {
            // An IOException is reported as MISSING only when the file no longer exists
            // afterwards.
            if (!file.exists()) status = Blake3Hash.Failure.MISSING;
            throw failure;
        } finally {
            // This runs on success, failure and cancellation alike, so time spent on failed files
            // is counted too. Cache hits return earlier and are not timed.
            long nanos = System.nanoTime() - started;
            hashNanos += nanos;
            maxFileNanos = Math.max(maxFileNanos, nanos);
            if (timing != null) timing.file(size, nanos, status);
        }
    }

    private static final class Cached {
        final long size, modified;
        final String hash;

        Cached(long size, long modified, String hash) { this.size = size; this.modified = modified; this.hash = hash; }
    }
}
