/*
 * Coordinates two build slots, one local and one for the server, each holding at most one Request
 * at a time. requestTracked submits work to the shared manifest pool. tick polls each slot's
 * future, then offers the encoded payloads to the Sender one at a time, resuming where it stopped
 * whenever the sender declines. Only once every payload is queued does it clear the slot, record
 * the outcome and call the observer. Server verdicts arrive through resolved and are matched by
 * nonce. Together with the awaiting flag and a timed resultLine they drive the text that overlay
 * and status build.
 */
package com.bralelor.shared.platform;

import com.bralelor.shared.modlist.LocalManifestProgress;
import com.bralelor.shared.modlist.ManifestBuilder;
import com.bralelor.shared.modlist.ModlistReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs manifest builds off the client thread and hands their payloads to the network on client ticks.
 * Every method except the workers' own calls runs on the client thread.
 */
public final class VerificationPipeline {
    public interface ProgressWork { ModlistReport build(ManifestBuilder.Progress progress); }

    public interface Encoder { List<byte[]> encode(ModlistReport report); }

    /** Answers false when the connection cannot take the payload now; it is offered again on a later tick. */
    public interface Sender { boolean enqueue(byte[] payload); }

    public interface Observer { void completed(ModlistReport report); }

    /**
     * Ten seconds in nanoseconds: how long a verdict or failure line stays visible in overlay
     * after result sets it.
     */
    private static final long RESULT_NANOS = 10000000000L;

    /**
     * One build and its delivery state. The worker writes processed, total and report, which are
     * volatile so the client thread sees them. future, payloads, next and ticks are touched only
     * by the client thread.
     */
    private final class Request implements ManifestBuilder.Progress {
        final long nonce, started = System.nanoTime();
        final int timeoutTicks;
        final Sender sender;
        final Observer observer;
        volatile int processed, total;
        volatile ModlistReport report;
        Future<List<byte[]>> future;
        List<byte[]> payloads;
        /**
         * next is the index of the first payload the sender has not yet accepted. ticks counts
         * step calls and feeds the timeout warning.
         */
        int next, ticks;

        Request(long nonce, int timeoutTicks, Sender sender, Observer observer) {
            this.nonce = nonce; this.timeoutTicks = timeoutTicks; this.sender = sender; this.observer = observer;
        }

        public void progress(int processed, int total) { this.processed = processed; this.total = total; }

        String kind() { return sender == null ? "local" : "server nonce=" + nonce; }
    }

    private final IntegrityLog log;
    public volatile boolean diagnostics;
    private Request local, server;
    /**
     * localDone is what localProgress reports while no local build runs. lastLocal keeps the
     * previous successful local report, so the running and failed states can still show it.
     */
    private LocalManifestProgress localDone = LocalManifestProgress.idle();
    private ModlistReport lastLocal;
    /**
     * shownNonce is the nonce of the latest server request, which resolved must match. resultUntil
     * is the System.nanoTime deadline for resultLine. clientNanos adds up client-thread time until
     * a completed request is logged with diagnostics.
     */
    private long shownNonce, resultUntil, clientNanos;
    private boolean awaiting;
    private String resultLine;

    public VerificationPipeline(IntegrityLog log) { this.log = log; }

    /** Copies what the workers need on the calling (client) thread, so that they never touch the game. */
    public ClientInstallation capture(ClientInstallation installation) {
        // Copying here fixes the list as it is at this call, so the worker reads a snapshot even
        // if the installation's list changes later.
        final List<LoadedMod> mods = Collections.unmodifiableList(new ArrayList<LoadedMod>(installation.loadedMods()));
        final File root = installation.instanceRoot(), self = installation.selfSource();
        return new ClientInstallation() {
            public List<LoadedMod> loadedMods() { return mods; }
            public File instanceRoot() { return root; }
            public File selfSource() { return self; }
        };
    }

    /** Starts a build; it supersedes the running one of the same kind (local when sender is null, else server). */
    public void requestTracked(long nonce, int timeoutTicks, final ProgressWork work, final Encoder encoder,
                               Sender sender, Observer observer) {
        final Request request = new Request(nonce, timeoutTicks, sender, observer);
        // The replaced request is cancelled with interruption and loses its slot below, so tick
        // never collects its payloads.
        Request old = sender == null ? local : server;
        if (old != null) old.future.cancel(true);
        // A new server request clears any pending verdict line and awaiting state. Moving
        // shownNonce makes resolved ignore verdicts for older nonces.
        if (sender == null) local = request;
        else { server = request; shownNonce = nonce; awaiting = false; resultLine = null; }
        try {
            request.future = VerificationWorkers.manifests(new Callable<List<byte[]>>() {
                public List<byte[]> call() {
                    // report is stored before encoding, so step can pass the same object to the
                    // observer after get returns the payloads.
                    ModlistReport report = work.build(request);
                    request.report = report;
                    return encoder.encode(report);
                }
            });
        } catch (RejectedExecutionException full) {
            // The pool's queue is bounded, so a full pool fails the request at once. future stays
            // null then, but fail has already cleared the slot, so step never reads it.
            fail(request, full);
        }
    }

    /** Client tick: collects finished builds, hands their payloads on in order, then tells the observer. */
    public void tick() {
        // Returns before timing when both slots are empty, so idle ticks add nothing to
        // clientNanos.
        if (local == null && server == null) return;
        long started = System.nanoTime();
        if (local != null) step(local);
        if (server != null) step(server);
        clientNanos += System.nanoTime() - started;
    }

    private void step(Request request) {
        request.ticks++;
        if (request.payloads == null) {
            // While the worker still runs, only the timeout warning is checked.
            if (!request.future.isDone()) { deadline(request); return; }
            try {
                request.payloads = request.future.get();
            } catch (CancellationException superseded) {
                // A cancelled future is dropped quietly, without setting any failure state.
                forget(request); return;
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and keeps the request, so a later tick tries get
                // again.
                Thread.currentThread().interrupt(); return;
            } catch (ExecutionException failure) {
                // Unwraps the worker's exception so the logged reason names the real cause.
                fail(request, failure.getCause() == null ? failure : failure.getCause()); return;
            }
        }
        if (request.sender != null) {
            while (request.next < request.payloads.size()) {
                try {
                    // A declined payload ends this tick with next unchanged, so the same payload
                    // is offered first on the next tick and the order is kept.
                    if (!request.sender.enqueue(request.payloads.get(request.next))) { deadline(request); return; }
                } catch (RuntimeException failure) {
                    fail(request, failure); return;
                }
                request.next++;
            }
            // awaiting is set only after every server payload is queued. overlay then shows the
            // waiting line until resolved, fail or disconnected clears it.
            awaiting = true;
        }
        // The slot is freed first, so it is already empty for this kind when the observer runs.
        forget(request);
        if (request.sender == null) {
            lastLocal = request.report;
            localDone = LocalManifestProgress.completed(request.report);
        }
        if (diagnostics) {
            log.info("BraleLor verification " + request.kind() + " done buildMs="
                + (System.nanoTime() - request.started) / 1000000L + " payloads=" + request.payloads.size()
                + " clientThreadMicros=" + clientNanos / 1000L);
            // Only a logged total is reset, so time recorded while diagnostics is off keeps adding
            // up until the next logged completion.
            clientNanos = 0L;
        }
        request.observer.completed(request.report);
    }

    private void deadline(Request request) {
        // Warns once, on the tick equal to the limit, and only for server requests; nothing is
        // cancelled. For example, with 200 the warning comes on tick 200 only, and zero or less
        // turns it off.
        if (request.timeoutTicks > 0 && request.ticks == request.timeoutTicks && request.sender != null) {
            log.warn("BraleLor manifest " + request.kind() + " not sent within " + request.timeoutTicks
                + " ticks; the server deadline decides");
        }
    }

    private void fail(Request request, Throwable failure) {
        forget(request);
        log.error("BraleLor manifest build failed (" + request.kind() + ")", failure);
        // For example, an IOException with the message "denied" gives "IOException: denied", and a
        // null message gives the bare class name.
        String reason = failure.getClass().getSimpleName()
            + (failure.getMessage() == null ? "" : ": " + failure.getMessage());
        if (request.sender == null) {
            // A failed local build keeps the last good report next to the reason.
            localDone = LocalManifestProgress.failed(reason, lastLocal);
        } else {
            awaiting = false;
            result("BraleLor: manifest failed");
        }
    }

    private void forget(Request request) {
        if (local == request) local = null;
        if (server == request) server = null;
    }

    private void result(String line) {
        resultLine = line;
        resultUntil = System.nanoTime() + RESULT_NANOS;
    }

    /** True while a build runs or its payloads wait to be sent. */
    public boolean busy() { return local != null || server != null; }

    /** The connection changed: the server request of the old connection is dropped. */
    public void disconnected() {
        // cancel(true) interrupts a running worker. The slot is cleared either way, so any
        // remaining payloads are never offered afterwards.
        if (server != null) server.future.cancel(true);
        server = null;
        awaiting = false;
        resultLine = null;
    }

    /** The server's verdict for the manifest with this nonce. */
    public void resolved(long nonce, boolean accepted) {
        // Verdicts for any nonce other than the latest server request's are ignored.
        if (nonce != shownNonce) return;
        // An early verdict also stops a build or delivery that is still in progress.
        if (server != null) { server.future.cancel(true); server = null; }
        awaiting = false;
        result(accepted ? "BraleLor: verification accepted" : "BraleLor: verification rejected");
        if (diagnostics) log.info("BraleLor verification nonce=" + nonce + " accepted=" + accepted);
    }

    public LocalManifestProgress localProgress() {
        Request request = local;
        // While a local build runs, progress comes from the counters the worker writes through
        // Request.progress, together with the last good report.
        return request == null ? localDone : LocalManifestProgress.running(request.processed, request.total, lastLocal);
    }

    /** The HUD line for the server manifest, or null when there is nothing to show. */
    public String overlay() {
        Request request = server;
        if (request != null) {
            // Once payloads exist the build is done and only delivery remains.
            if (request.payloads != null) return "BraleLor: sending manifest";
            // Counts appear only after the worker has reported a positive total, for example
            // "verifying mods 12/40".
            return "BraleLor: verifying mods" + (request.total > 0 ? " " + request.processed + "/" + request.total : "");
        }
        if (awaiting) return "BraleLor: manifest sent, awaiting server";
        // Testing the sign of the difference, not comparing the two values, keeps the check right
        // if nanoTime wraps. The line disappears ten seconds after result set it.
        return resultLine != null && System.nanoTime() - resultUntil < 0L ? resultLine : null;
    }

    public String status() {
        String line = overlay();
        // Appends the lower-cased enum name of the local progress state after the overlay text, or
        // after the idle text when overlay is null.
        return (line == null ? "BraleLor: idle" : line) + " | local manifest " + localProgress().state.name().toLowerCase();
    }

    /** Client-thread time spent for verification; logged with the next completed request when diagnostics is on. */
    public void clientTime(long nanos) { clientNanos += nanos; }
}
