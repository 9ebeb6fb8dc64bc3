/*
 * Builds the display state of the local manifest scan through four factories, one per state, each
 * of which fixes the title, detail and explanation texts. The counts line is derived in the
 * constructor from processed and total. report carries the latest finished report, so it remains
 * available while a new scan runs or after a scan fails.
 */
package com.bralelor.shared.modlist;

/** Immutable snapshot of the local manifest scan, as the F8 screen draws it. */
public final class LocalManifestProgress {
    public enum State { IDLE, RUNNING, COMPLETED, FAILED }

    public final State state;
    public final String title, detail, explanation, counts;
    public final int processed, total;
    /** The last completed local report; null before the first one. */
    public final ModlistReport report;

    private LocalManifestProgress(State state, String title, String detail, String explanation,
                                  int processed, int total, ModlistReport report) {
        this.state = state; this.title = title; this.detail = detail; this.explanation = explanation;
        this.processed = processed; this.total = total; this.report = report;
        // With total 0 no source count is known yet; with 3 of 12 done the line reads "3 / 12
        // sources".
        this.counts = total > 0 ? processed + " / " + total + " sources" : "Discovering sources";
    }

    public static LocalManifestProgress idle() {
        return new LocalManifestProgress(State.IDLE, "LOCAL MANIFEST: WAITING", "", "", 0, 0, null);
    }

    public static LocalManifestProgress running(int processed, int total, ModlistReport last) {
        return new LocalManifestProgress(State.RUNNING, "LOCAL MANIFEST: HASHING MODS",
            "Hashing the loaded mod sources with BLAKE3-256.",
            "The export file is written when every source is hashed.", processed, total, last);
    }

    public static LocalManifestProgress completed(ModlistReport report) {
        // Both counts come from the report's mod entries only, while the running counts given by
        // ManifestBuilder also include managed paths.
        int sources = report.entries.size();
        return new LocalManifestProgress(State.COMPLETED, "LOCAL MANIFEST COMPLETE",
            sources + " sources hashed.", "", sources, sources, report);
    }

    public static LocalManifestProgress failed(String reason, ModlistReport last) {
        // A failure resets both counts to 0, so counts reads "Discovering sources" and determinate
        // returns false.
        return new LocalManifestProgress(State.FAILED, "LOCAL MANIFEST FAILED", reason,
            "Press REGENERATE TXT to try again.", 0, 0, last);
    }

    /** True while running or after a failure: the screen shows the detail lines. */
    public boolean expanded() { return state == State.RUNNING || state == State.FAILED; }

    public boolean active() { return state == State.RUNNING; }

    /**
     * Returns true only when a total is known, so a completed report with no entries is also
     * indeterminate.
     */
    public boolean determinate() { return total > 0; }
}
