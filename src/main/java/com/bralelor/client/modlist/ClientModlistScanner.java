/*
 * Connects a shared verification pipeline to the Minecraft client. Each tick it checks whether the
 * network connection has changed. On a change it resets the pipeline and the manifest service,
 * then starts a local scan once the pipeline is no longer busy. Local refreshes and server
 * challenges both go through one private request method, which captures the installation, builds a
 * hashed ModlistReport as tracked pipeline work, and then either exports the report or encodes it
 * for sending. All state is static, so every caller shares one pipeline, one remembered connection
 * and one scan flag.
 */
package com.bralelor.client.modlist;

import com.bralelor.BraleLor;
import com.bralelor.client.managed.ClientManagedPathService;
import com.bralelor.config.AntiSkidConfig;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.modlist.Blake3Hash;
import com.bralelor.shared.modlist.GenerationHashCache;
import com.bralelor.shared.modlist.LocalManifestProgress;
import com.bralelor.shared.modlist.ManifestBuilder;
import com.bralelor.shared.modlist.ModlistReport;
import com.bralelor.shared.platform.ClientInstallation;
import com.bralelor.shared.platform.IntegrityLog;
import com.bralelor.shared.platform.VerificationPipeline;
import com.bralelor.shared.protocol.FragmentTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Minecraft-facing adapter around the shared verification pipeline. */
public final class ClientModlistScanner {
    /**
     * The pipeline's log sink forwards each level to the mod's logger.
     */
    private static final VerificationPipeline PIPELINE = new VerificationPipeline(
        new IntegrityLog() {
            public void info(String message) { BraleLor.instance.getLogger().info(message); }
            public void warn(String message) { BraleLor.instance.getLogger().warn(message); }
            public void error(String message, Throwable thrown) {
                BraleLor.instance.getLogger().error(message, thrown);
            }
        });

    /**
     * Compared by reference, so any different object, including a change to or from null, counts
     * as a new connection.
     */
    private static Object connection;
    /**
     * Starts true so the first tick triggers a scan. It is cleared whenever any request is made.
     */
    private static boolean localScanNeeded = true;

    private ClientModlistScanner() {}

    private static void checkConnection() {
        Object current = Minecraft.func_71410_x().func_147114_u();
        // On a change, the pipeline and the manifest service are both told of a disconnect, and a
        // fresh local scan is flagged.
        if (connection != current) {
            connection = current;
            PIPELINE.disconnected();
            ClientManifestService.disconnected();
            localScanNeeded = true;
        }
    }

    /** Called every client tick; starts a local scan at startup and after each connection change. */
    public static void tick() {
        // The connection is checked before the pipeline ticks, so the pipeline learns of a change
        // before it advances.
        checkConnection();
        PIPELINE.tick();
        // While the pipeline is busy the flag stays set, so the scan starts on a later idle tick.
        if (!localScanNeeded || PIPELINE.busy()) return;
        // The flag is cleared before refresh runs. A refresh that throws is therefore logged once
        // and not retried every tick; only a later connection change retries it.
        localScanNeeded = false;
        try { refresh(); } catch (RuntimeException exception) {
            BraleLor.instance.getLogger().error("Local manifest discovery failed", exception);
        }
    }

    public static LocalManifestProgress localProgress() { return PIPELINE.localProgress(); }

    public static String status() { return PIPELINE.status(); }

    public static String overlay() { return PIPELINE.overlay(); }

    /** Passes the server's verdict for a manifest nonce to the pipeline. */
    public static void resolved(long nonce, boolean accepted) {
        // A verdict that arrives after a connection change reaches a pipeline that has already
        // been reset.
        checkConnection();
        PIPELINE.resolved(nonce, accepted);
    }

    public static void refresh() {
        checkConnection();
        // A local refresh uses nonce 0, a timeout of zero and no managed paths. The local flag
        // routes the result to export instead of the network.
        request(ModlistReport.CURRENT_FORMAT, 0L, 0, Collections.<ManagedPathPolicy>emptyList(), true, false);
    }

    /** Builds and sends a manifest for a server challenge. */
    public static void request(
        final int format, final long nonce, final int timeoutTicks,
        final List<ManagedPathPolicy> paths
    ) { request(format, nonce, timeoutTicks, paths, false, false); }

    /** Builds and sends a manifest for a server challenge, optionally split into fragments. */
    public static void request(
        final int format, final long nonce, final int timeoutTicks,
        final List<ManagedPathPolicy> paths, final boolean framed
    ) { request(format, nonce, timeoutTicks, paths, false, framed); }

    private static void request(
        final int format, final long nonce, final int timeoutTicks,
        final List<ManagedPathPolicy> paths, final boolean local, final boolean framed
    ) {
        final long started = System.nanoTime();
        checkConnection();
        localScanNeeded = false;
        // The installation is captured once here and reused by the build work.
        final ClientInstallation installation = PIPELINE.capture(new ForgeClientInstallation());
        // Copying the list means later changes to the caller's list do not alter the paths that
        // the build sees.
        final List<ManagedPathPolicy> selected = Collections.unmodifiableList(new ArrayList<ManagedPathPolicy>(paths));
        final AntiSkidConfig config = BraleLor.instance.getConfig();
        final int throughput = config.verificationHashMiBPerSecond;
        // This sets the flag on the shared pipeline, so it also applies to requests already
        // running.
        PIPELINE.diagnostics = config.verificationDiagnostics;

        PIPELINE.requestTracked(nonce, timeoutTicks,
            new VerificationPipeline.ProgressWork() {
                public ModlistReport build(ManifestBuilder.Progress progress) {
                // The hash throughput limit lasts only for this build. The finally block clears it
                // even if building throws.
                Blake3Hash.throughput(throughput);
                try {
                    GenerationHashCache cache = new GenerationHashCache(
                        config.verificationDiagnostics ? new GenerationHashCache.Timing() {
                            public void file(long bytes, long nanos, Blake3Hash.Failure status) {
                                BraleLor.instance.getLogger().info("AntiSkid file bytes=" + bytes
                                    + " hashMicros=" + (nanos / 1000L) + " status=" + status);
                            }
                        } : null);
                    ManifestBuilder.Timings timings = new ManifestBuilder.Timings();
                    ModlistReport next = ManifestBuilder.build(
                        nonce, installation, "bralelor", selected, timings, cache, progress);
                    // The requested format replaces the built one before the report hash is
                    // computed.
                    next.formatVersion = format;
                    next.computeReportHash();
                    if (config.verificationDiagnostics) {
                        BraleLor.instance.getLogger().info("AntiSkid hash entries="
                            + next.entries.size() + " bytes=" + cache.bytes
                            + " cacheHits=" + cache.hits + " cacheMisses=" + cache.misses
                            + " hashMs=" + (cache.hashNanos / 1000000L)
                            + " maxFileMs=" + (cache.maxFileNanos / 1000000L)
                            + " managedMs=" + timings.managedPathHashMillis
                            + " managedBytes=" + timings.managedBytes
                            + " managedFiles=" + timings.managedFiles);
                    }
                    // Only local scans also scan managed paths under the instance root.
                    if (local) ClientManagedPathService.scan(installation.instanceRoot());
                    return next;
                } finally {
                    Blake3Hash.clearThroughput();
                }
                }
            },
            new VerificationPipeline.Encoder() {
                public List<byte[]> encode(ModlistReport report) {
                    // A local report is exported and produces no payloads, so nothing is sent;
                    // local requests also have no sender.
                    if (local) { ClientManifestService.export(report); return Collections.emptyList(); }
                    byte[] payload = AntiSkidNetwork.encodeModlistResponse(report);
                    // Unframed payloads of 32766 bytes or more are rejected. For example, a
                    // 40000-byte payload throws when framed is false but is split into fragments
                    // when framed is true.
                    if (!framed && payload.length >= 32766) {
                        throw new IllegalArgumentException(
                            "Server does not support a complete manifest of this size");
                    }
                    return framed ? FragmentTransport.split(payload) : Collections.singletonList(payload);
                }
            },
            local ? null : new VerificationPipeline.Sender() {
                public boolean enqueue(byte[] payload) {
                    // Returns whatever the network layer reports for queuing this payload.
                    return AntiSkidNetwork.sendEncodedModlistResponse(payload, framed);
                }
            },
            new VerificationPipeline.Observer() {
                public void completed(ModlistReport report) {
                    // Only manifests bound for the server are reported here; local reports were
                    // already exported by the encoder.
                    if (!local) ClientManifestService.manifestProduced(report);
                }
            });
        // Records the time from the start of this call until after the work was submitted.
        PIPELINE.clientTime(System.nanoTime() - started);
    }
}
