/*
 * Wraps the Bouncy Castle BLAKE3 digest to produce 256-bit hashes as 64 lowercase hex characters,
 * either in one call or incrementally through Digest. File reads can be paced by a per-thread
 * ceiling that throughput sets and clearThroughput removes. The ceiling is read from a ThreadLocal
 * when each file update starts, so it applies only to hashing on the thread that set it. Both the
 * read loop and the pacing sleep turn a thread interrupt into CancellationException.
 */
package com.bralelor.shared.modlist;

import org.bouncycastle.crypto.digests.Blake3Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

/** BLAKE3-256 as 64 lowercase hex, with a per-thread read ceiling and cancellation on interrupt. */
public final class Blake3Hash {
    /** Outcome of hashing one file. */
    public enum Failure { NONE, MISSING, UNREADABLE, CANCELLED }

    /**
     * When unset there is no pacing. Because the ceiling is per-thread, a ceiling left set stays
     * with a reused thread until it is cleared.
     */
    private static final ThreadLocal<Integer> CEILING = new ThreadLocal<Integer>();

    private Blake3Hash() {}

    public static String hex(byte[] data) {
        Digest digest = digest();
        digest.update(data, 0, data.length);
        return digest.hex();
    }

    public static String file(File file) throws IOException {
        Digest digest = digest();
        digest.update(file);
        return digest.hex();
    }

    public static Digest digest() { return new Digest(); }

    /** Sets this thread's read ceiling in MiB per second; 0 adds no delay. */
    public static void throughput(int mibPerSecond) {
        // Zero and negative values remove the ceiling instead of storing it.
        if (mibPerSecond > 0) CEILING.set(mibPerSecond); else CEILING.remove();
    }

    public static void clearThroughput() { CEILING.remove(); }

    /** Incremental BLAKE3-256. */
    public static final class Digest {
        private final Blake3Digest digest = new Blake3Digest(256);

        private Digest() {}

        public void update(byte[] data, int offset, int length) { digest.update(data, offset, length); }

        public void update(File file) throws IOException {
            Integer ceiling = CEILING.get();
            // A ceiling of 4 MiB/s gives 4 × 1048576 = 4194304 bytes per second. The long literal
            // keeps large ceilings from overflowing int.
            long bytesPerSecond = ceiling == null ? 0L : ceiling * 1048576L;
            long started = System.nanoTime(), read = 0L;
            byte[] buffer = new byte[65536];
            InputStream in = new FileInputStream(file);
            try {
                while (true) {
                    cancelIfInterrupted();
                    int count = in.read(buffer);
                    if (count < 0) return;
                    digest.update(buffer, 0, count);
                    read += count;
                    if (bytesPerSecond > 0) {
                        // Pacing aims at the time that the bytes read so far should have taken.
                        // After 8 MiB at 4 MiB/s the loop sleeps until 2 s after the start, so a
                        // fast disk is held back while a slower one never waits.
                        long wait = started + read * 1000000000L / bytesPerSecond - System.nanoTime();
                        if (wait > 0) {
                            try {
                                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                            } catch (InterruptedException stopped) {
                                // The interrupt flag is restored before throwing, because
                                // Thread.sleep clears it when it throws.
                                Thread.currentThread().interrupt();
                                throw new CancellationException("BLAKE3 hashing interrupted");
                            }
                        }
                    }
                }
            } finally {
                in.close();
            }
        }

        public String hex() {
            byte[] out = new byte[32];
            // doFinal also resets the underlying digest, so each Digest yields a single hash of
            // what was fed into it.
            digest.doFinal(out, 0);
            StringBuilder text = new StringBuilder(64);
            // Each byte becomes two hex digits, high nibble first. Masking with 15 after the shift
            // drops the sign bits, so the byte 0xAF gives "af".
            for (byte b : out) text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return text.toString();
        }

        private static void cancelIfInterrupted() {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException("BLAKE3 hashing interrupted");
        }
    }
}
