/*
 * Produces a ModlistReport for a nonce in three steps: it hashes every loaded mod, sorts those
 * entries, then hashes each managed path in the given order. Mod hashes go through the shared
 * GenerationHashCache, and what gets hashed for each mod depends on its id and on where it was
 * loaded from. Managed paths are hashed by ManagedPathHasher, and their failures are stored in the
 * entry instead of being thrown. Progress is reported once at zero and again after each source,
 * and an interrupt between sources raises CancellationException. The report hash is not computed
 * here.
 */
package com.bralelor.shared.modlist;

import com.bralelor.shared.managed.ManagedPathHasher;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.platform.ClientInstallation;
import com.bralelor.shared.platform.LoadedMod;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

/** Builds the BLAKE3 manifest of a captured client installation; runs on a background worker. */
public final class ManifestBuilder {
    /** Managed-path counters of one build. */
    public static final class Timings {
        /**
         * These counters are added to with +=, so one Timings object can sum several builds.
         */
        public long managedPathHashMillis, managedBytes, managedFiles;
    }

    /** Hears how many sources (mods and managed paths) are done. */
    public interface Progress {
        void progress(int processed, int total);
    }

    private ManifestBuilder() {}

    /** One entry per loaded mod, sorted by modid then file name, and one entry per managed path asked for. */
    public static ModlistReport build(long nonce, ClientInstallation installation, String selfModId,
                                      List<ManagedPathPolicy> managedPaths, Timings timings,
                                      GenerationHashCache cache, Progress progress) {
        ModlistReport report = new ModlistReport(nonce);
        List<LoadedMod> mods = installation.loadedMods();
        // The total counts mods and managed paths together, so 40 mods and 2 paths give 42
        // progress steps.
        int total = mods.size() + managedPaths.size(), processed = 0;
        progress.progress(0, total);
        for (LoadedMod mod : mods) {
            stopIfInterrupted();
            report.entries.add(entry(mod, installation, selfModId, cache));
            progress.progress(++processed, total);
        }
        // Sorting makes the entry order independent of load order. This matters because
        // ModlistReport's hash encodes entries in list order. Managed paths stay in policy order.
        Collections.sort(report.entries, new Comparator<ModlistReport.Entry>() {
            public int compare(ModlistReport.Entry left, ModlistReport.Entry right) {
                int order = left.modid.compareTo(right.modid);
                return order != 0 ? order : left.fileName.compareTo(right.fileName);
            }
        });
        long nanos = 0L;
        for (ManagedPathPolicy path : managedPaths) {
            stopIfInterrupted();
            long started = System.nanoTime();
            ManagedPathHasher.Result result = ManagedPathHasher.hash(installation.instanceRoot(), path.path, path.type);
            nanos += System.nanoTime() - started;
            timings.managedBytes += result.totalBytes;
            timings.managedFiles += result.fileCount;
            report.managedPaths.add(new ModlistReport.ManagedPathEntry(path.name, path.path, path.type.wireName(),
                result.hash, result.fileCount, result.totalBytes, result.failure));
            progress.progress(++processed, total);
        }
        // Nanoseconds are summed across all paths and converted once, so paths that each take
        // under a millisecond still add up.
        timings.managedPathHashMillis += nanos / 1000000L;
        return report;
    }

    private static ModlistReport.Entry entry(LoadedMod mod, ClientInstallation installation, String selfModId,
                                             GenerationHashCache cache) {
        String id = text(mod.modId);
        // Platform entries get no hash and keep the mod's own source file name.
        if ("mcp".equalsIgnoreCase(id) || "fml".equalsIgnoreCase(id) || "forge".equalsIgnoreCase(id)) {
            return entry(mod, "platform", mod.source, "");
        }
        // The builder's own mod is hashed from selfSource when that is known. If it is a
        // directory, it is hashed like a managed directory relative to its parent; otherwise it
        // goes through the jar path.
        if (id.equals(selfModId)) {
            File self = installation.selfSource() != null ? installation.selfSource() : mod.source;
            if (self != null && self.isDirectory()) {
                ManagedPathHasher.Result result = ManagedPathHasher.hash(
                    self.getAbsoluteFile().getParentFile(), self.getName(), ManagedPathPolicy.Type.DIRECTORY);
                return result.succeeded() ? entry(mod, "directory", self, result.hash) : entry(mod, "unhashable", self, "");
            }
            return jar(mod, self, cache);
        }
        // A mod whose source equals its runtime source, or whose origin is "non-jar", is hashed
        // from the first coremod candidate that is a .jar or .zip file. With no such candidate it
        // is recorded as "runtime" with no hash.
        if ((mod.source != null && mod.source.equals(mod.runtimeSource)) || "non-jar".equals(mod.originKind)) {
            for (File candidate : mod.coremodCandidates) {
                if (isJar(candidate)) return jar(mod, candidate, cache);
            }
            return entry(mod, "runtime", mod.source, "");
        }
        return jar(mod, mod.source, cache);
    }

    private static ModlistReport.Entry jar(LoadedMod mod, File file, GenerationHashCache cache) {
        // A null, missing, directory or non-.jar/.zip source is recorded as unhashable without
        // being read.
        if (!isJar(file)) return entry(mod, "unhashable", file, "");
        try {
            return entry(mod, "jar", file, cache.hash(file));
        } catch (CancellationException stopped) {
            throw stopped;
        } catch (Exception failure) {
            return entry(mod, "unhashable", file, "");
        }
    }

    private static ModlistReport.Entry entry(LoadedMod mod, String sourceType, File file, String hash) {
        return new ModlistReport.Entry(text(mod.modId), text(mod.version), sourceType,
            file == null ? "" : file.getName(), hash);
    }

    private static boolean isJar(File file) {
        if (file == null || !file.isFile()) return false;
        // The extension check ignores case, so "Mod.JAR" counts as a jar.
        String name = file.getName().toLowerCase();
        return name.endsWith(".jar") || name.endsWith(".zip");
    }

    private static String text(String value) { return value == null ? "" : value; }

    private static void stopIfInterrupted() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("BraleLor manifest build interrupted");
    }
}
