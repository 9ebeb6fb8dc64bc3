/*
 * Keeps the manifest last produced for a server challenge, a flag for whether a challenge arrived,
 * and the last export error; disconnected resets all three. latest() instead returns the local
 * discovery scan. policyJson groups valid jar hashes by modid, and export writes one text file
 * containing a header, that policy JSON, the server's managed paths, the locally authored managed
 * paths and their server-ready JSON.
 */
package com.bralelor.client.modlist;

import com.bralelor.BraleLor;
import com.bralelor.client.managed.ClientManagedPathService;
import com.bralelor.shared.modlist.ModlistReport;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Tracks the attested manifest and writes the optional client manifest export. */
public final class ClientManifestService {
    /**
     * Volatile so values written on one thread are seen by readers on another.
     */
    private static volatile ModlistReport latest;
    private static volatile String lastExportError = "";
    private static volatile boolean serverChallengeSeen;

    private ClientManifestService() {}

    /** Records the manifest produced for a server challenge. */
    public static void manifestProduced(ModlistReport report) { latest = report; }

    public static void disconnected() {
        latest = null; serverChallengeSeen = false; lastExportError = "";
    }

    public static ModlistReport attested() { return latest; }

    /** Discovery and server manifests remain separate; callers choose explicitly. */
    public static ModlistReport latest() { return ClientModlistScanner.localProgress().report; }

    public static String lastExportError() { return lastExportError; }

    public static void serverChallengeSeen() { serverChallengeSeen = true; }

    public static boolean hasServerChallenge() { return serverChallengeSeen; }

    public static File exportFile() {
        if (BraleLor.instance != null && BraleLor.instance.getPaths() != null) {
            return BraleLor.instance.getPaths().clientManifestExport();
        }
        // Fallback when mod paths are unavailable: config/bralelor/client-mod-hashes.txt under the
        // game directory.
        return new File(new File(new File(Minecraft.func_71410_x().field_71412_D, "config"), "bralelor"), "client-mod-hashes.txt");
    }

    public static boolean regenerate() {
        // Only requests a rescan; the true result carries no information about whether it
        // finished.
        ClientModlistScanner.refresh();
        return true;
    }

    /** Builds a modid-to-hashes policy mapping from the hashed jar entries of a report. */
    public static String policyJson(ModlistReport report) {
        Map<String, List<String>> policy = new LinkedHashMap<String, List<String>>();
        if (report != null) {
            for (ModlistReport.Entry entry : report.entries) {
                // Keeps only jar sources whose hash is exactly 64 lowercase hex characters;
                // uppercase or shorter hashes are dropped.
                if (!"jar".equals(entry.sourceType) || entry.hash == null || !entry.hash.matches("[0-9a-f]{64}")) continue;
                // Groups by modid in first-seen order; two jars with the same modid and different
                // hashes yield one list of two, and repeated hashes are stored once.
                List<String> hashes = policy.get(entry.modid);
                if (hashes == null) {
                    hashes = new ArrayList<String>();
                    policy.put(entry.modid, hashes);
                }
                if (!hashes.contains(entry.hash)) hashes.add(entry.hash);
            }
        }
        return new GsonBuilder().setPrettyPrinting().create().toJson(policy);
    }

    /**
     * Unlike policyJson, applies no filter, so the entry's hash goes in as it is.
     */
    public static String entryJson(ModlistReport.Entry entry) {
        Map<String, List<String>> one = new LinkedHashMap<String, List<String>>();
        List<String> hashes = new ArrayList<String>();
        hashes.add(entry.hash);
        one.put(entry.modid, hashes);
        return new GsonBuilder().setPrettyPrinting().create().toJson(one);
    }

    public static boolean export(ModlistReport report) {
        File target = exportFile();
        try {
            // The mkdirs result is ignored; a directory that cannot be created surfaces as an
            // exception when the stream opens.
            target.getParentFile().mkdirs();
            // Overwrites any existing export, encoded as UTF-8.
            Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8);
            try {
                // Uses the same filter as policyJson so the header count matches the JSON below
                // it.
                int hashed = 0;
                for (ModlistReport.Entry entry : report.entries) {
                    if ("jar".equals(entry.sourceType) && entry.hash != null && entry.hash.matches("[0-9a-f]{64}")) hashed++;
                }
                writer.write("# BraleLor Client Mod Manifest\n");
                // The timestamp carries the local time-zone offset.
                writer.write("# Generated: " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()) + "\n");
                writer.write("# BraleLor version: 1.0.6.1\n");
                writer.write("# Hash algorithm: BLAKE3-256\n");
                writer.write("# Hashed mod sources: " + hashed + "\n");
                writer.write("# Copy the JSON object below into approved_mod_hashes.json after reviewing it.\n\n");
                writer.write(policyJson(report));
                writer.write("\n");
                writer.write("\n# Managed paths from the latest server challenge (review before copying to managed_paths.json)\n");
                // Failure text is appended only when non-empty, keeping successful rows to six
                // columns.
                for (ModlistReport.ManagedPathEntry entry : report.managedPaths) {
                    writer.write(entry.name + " | " + entry.path + " | " + entry.type + " | " + entry.hash
                        + " | files=" + entry.fileCount + " | bytes=" + entry.totalBytes
                        + (entry.failure.length() == 0 ? "" : " | " + entry.failure) + "\n");
                }
                writer.write("\n# Locally authored managed paths (available without a server connection)\n");
                // entries() may trigger the first local load during the export.
                for (ClientManagedPathService.Entry entry : ClientManagedPathService.entries()) {
                    writer.write(entry.policy.name + " | " + entry.policy.path + " | " + entry.policy.type.wireName()
                        + " | " + ClientManagedPathService.copyHash(entry) + " | status=" + entry.status()
                        + (entry.result == null || entry.result.failure.length() == 0 ? "" : " | " + entry.result.failure) + "\n");
                }
                writer.write("\n# Server-ready managed_paths.json (successful local scans only)\n");
                writer.write(ClientManagedPathService.allJson());
                writer.write("\n");
            } finally {
                writer.close();
            }
            // A successful write clears any earlier error.
            lastExportError = "";
            return true;
        } catch (Exception exception) {
            lastExportError = exception.getClass().getSimpleName() + ": " + exception.getMessage();
            if (BraleLor.instance != null && BraleLor.instance.getLogger() != null) {
                BraleLor.instance.getLogger().warn("BraleLor could not write the optional client manifest export " + target, exception);
            }
            return false;
        }
    }
}
