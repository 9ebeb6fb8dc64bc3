/*
 * Keeps the active policy snapshot and builds a new one each time the five JSON policy files are
 * read. reload reads approved hashes, platform versions, required and banned lists and managed
 * paths, lowercases the values and swaps them in as the next generation. poll calls reload once
 * the files' size and modification stamp has changed and then stayed the same over two polls. The
 * approve methods edit a file on disk and then reload. Mutating methods are synchronized, while
 * current is volatile so readers get the latest snapshot without locking. Files are written to a
 * temporary file and then moved over the target.
 */
package com.bralelor.check.modlist;

import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.managed.ManagedPathPolicyParser;
import com.bralelor.shared.platform.IntegrityLog;
import com.bralelor.shared.platform.PolicySettings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Loads the five policy files into generations, reloads them after stable edits, and persists accepted hashes. */
public class PolicyStore {
    private final PolicySettings settings;
    private final IntegrityLog log;
    /**
     * The volatile field lets current() callers see the newest snapshot without taking the lock.
     * It is the empty generation 0 until a reload succeeds.
     */
    private volatile PolicySnapshot current = PolicySnapshot.empty(0L);
    /**
     * This is the file stamp at the last successful load; it stays "" if the constructor's load
     * fails, so the first poll sees a change.
     */
    private String stamp = "";
    /**
     * This holds a changed stamp seen on the previous poll and not yet confirmed stable, or null
     * when there is none.
     */
    private String candidateStamp;
    /**
     * This is the earliest time in milliseconds for the next poll; 0 lets the first poll run at
     * once.
     */
    private long nextPoll;

    public PolicyStore(PolicySettings settings, IntegrityLog log) {
        this.settings = settings;
        this.log = log;
        // A failed first load does not propagate, so the store keeps the empty generation 0 until
        // a later reload succeeds.
        try {
            reload();
        } catch (Exception e) {
            log.error("[BraleLor] Policy files could not be loaded; starting with an empty policy (generation 0)", e);
        }
    }

    public PolicySnapshot current() { return current; }

    /** Reads all five files (writing missing ones in their empty form) and activates them as the next generation. */
    public synchronized ReloadResult reload() throws Exception {
        File approved = settings.policyFile(settings.approvedFile());
        File platform = settings.policyFile(settings.platformFile());
        File required = settings.policyFile(settings.requiredFile());
        File banned = settings.policyFile(settings.bannedFile());
        File managed = settings.policyFile(settings.managedFile());
        // The platform defaults only seed a newly created platform file; an existing file is not
        // merged with them.
        JsonObject platformDefaults = new JsonObject();
        for (Map.Entry<String, Set<String>> entry : settings.platformDefaults().entrySet())
            platformDefaults.add(entry.getKey(), array(entry.getValue()));
        // Missing files are written in their empty form, objects for approved and managed and
        // arrays for required and banned, so a fresh install loads without error.
        createMissing(approved, new JsonObject());
        createMissing(platform, platformDefaults);
        createMissing(required, new JsonArray());
        createMissing(banned, new JsonArray());
        createMissing(managed, new JsonObject());
        // The stamp is taken after the files are created and before parsing. If a file is edited
        // while it is being parsed, the stored stamp is older than the files, so the next poll
        // sees the difference.
        String loadedStamp = stamp();
        List<ManagedPathPolicy> paths;
        try {
            paths = ManagedPathPolicyParser.parse(object(managed), ManagedPathPolicyParser.Mode.SERVER);
        } catch (IllegalArgumentException e) {
            throw new IOException(managed.getName() + ": " + e.getMessage(), e);
        }
        // Any exception up to here leaves current, stamp and candidateStamp untouched, so a bad
        // edit keeps the previous generation active.
        PolicySnapshot next = new PolicySnapshot(current.generation + 1, idMap(approved, true), idMap(platform, false),
            idSet(required), idSet(banned), paths);
        current = next;
        stamp = loadedStamp;
        // The pending change is cleared because the files were just loaded.
        candidateStamp = null;
        ReloadResult result = new ReloadResult(next);
        log.info("[BraleLor] " + result.summary());
        return result;
    }

    /**
     * With live reload on, checks the files' modification times and sizes every reloadSeconds(); a change is
     * reloaded once it has been seen unchanged on two polls in a row. Returns null when nothing was activated.
     */
    public synchronized ReloadResult poll(long nowMillis) throws Exception {
        // When live reload is off or it is too early, poll returns null without touching any
        // stamps.
        if (!settings.liveReload() || nowMillis < nextPoll) return null;
        // The interval is at least one second even if reloadSeconds() is zero or negative; for
        // example, 5 schedules the next poll 5000 ms later. It is set before reading, so a failed
        // reload also waits a full interval.
        nextPoll = nowMillis + Math.max(1, settings.reloadSeconds()) * 1000L;
        String seen = stamp();
        // If the files match the last load, any pending change is discarded, as happens when an
        // edit is reverted.
        if (seen.equals(stamp)) {
            candidateStamp = null;
            return null;
        }
        // A new stamp, or one that has moved since the last poll, is only remembered. For example,
        // S1 seen at 0 s and again at 5 s triggers a reload at 5 s; if S2 is seen at 5 s instead,
        // S2 becomes the candidate and waits.
        if (!seen.equals(candidateStamp)) {
            candidateStamp = seen;
            return null;
        }
        stamp = seen;  // a failing reload is not retried until the files change again
        candidateStamp = null;
        return reload();
    }

    /** Adds an accepted hash for a mod id to the approved hashes file and activates it. */
    public synchronized ReloadResult approveHash(String policyKey, String hash) throws Exception {
        File file = settings.policyFile(settings.approvedFile());
        // The file is read as it is on disk, not rebuilt from the snapshot, so manual edits in it
        // are kept.
        JsonObject root = object(file);
        String key = low(policyKey);
        // An existing key with the same letters in another case is reused, so accepting "jei" adds
        // to an existing "JEI" instead of creating a duplicate key; if several keys match, the
        // last one wins.
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) if (low(entry.getKey()).equals(key)) key = entry.getKey();
        // A missing key, or a key whose value is not an array, starts a new array.
        JsonArray hashes = root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
        // The hash is stored lowercase and is not added twice.
        if (!hashes.contains(new JsonPrimitive(low(hash)))) hashes.add(low(hash));
        root.add(key, hashes);
        write(file, root);
        return reload();
    }

    /** Sets the expected hash of the managed path named by a "managed:&lt;name&gt;" key and activates it. */
    public synchronized ReloadResult approveManagedHash(String policyKey, String hash) throws Exception {
        File file = settings.policyFile(settings.managedFile());
        JsonObject root = object(file);
        // The name is the text after the first colon, so "managed:mods" gives "mods"; a key
        // without a colon is used whole, because indexOf returns -1.
        String name = policyKey.substring(policyKey.indexOf(':') + 1);
        JsonObject rule = null;
        // Names match case-insensitively, only object values count, and the last match wins.
        for (Map.Entry<String, JsonElement> entry : root.entrySet())
            if (entry.getKey().equalsIgnoreCase(name) && entry.getValue().isJsonObject()) rule = entry.getValue().getAsJsonObject();
        if (rule == null) throw new IllegalArgumentException("No managed path named " + name + " in " + file.getName());
        // rule is the object held inside root, so this change is part of what write() saves.
        rule.addProperty("expectedHash", low(hash));
        write(file, root);
        return reload();
    }

    private String stamp() {
        StringBuilder out = new StringBuilder();
        for (String name : new String[] {settings.approvedFile(), settings.platformFile(), settings.requiredFile(),
                settings.bannedFile(), settings.managedFile()}) {
            File file = settings.policyFile(name);
            // Each file adds "name:lastModified:length;". A missing file gives 0 for both numbers,
            // so creating or deleting a file also changes the stamp.
            out.append(file.getName()).append(':').append(file.lastModified()).append(':').append(file.length()).append(';');
        }
        return out.toString();
    }

    private void createMissing(File file, JsonElement empty) throws IOException {
        // Existing files are never overwritten here.
        if (file.exists()) return;
        write(file, empty);
        log.info("[BraleLor] Created policy file " + file);
    }

    private static void write(File file, JsonElement root) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // mkdirs can return false when another process creates the directory at the same moment,
        // so isDirectory is checked again before giving up.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) throw new IOException("cannot create " + parent);
        // The temporary file sits in the target's directory, so the move stays on one file system,
        // where ATOMIC_MOVE can be used.
        File temporary = new File(parent, file.getName() + ".tmp");
        Writer out = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8);
        try {
            out.write(new GsonBuilder().setPrettyPrinting().create().toJson(root));
            out.write('\n');
        } finally {
            out.close();
        }
        try {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // When the file system cannot move atomically, the file is replaced with a plain move
            // instead.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static JsonElement parse(File file) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return new JsonParser().parse(in);
        } catch (RuntimeException e) {
            throw new IOException(file.getName() + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    private static JsonObject object(File file) throws IOException {
        JsonElement root = parse(file);
        if (!root.isJsonObject()) throw new IOException(file.getName() + ": expected a JSON object");
        return root.getAsJsonObject();
    }

    /** {"id": ["value", ...]}; hashes must be 64 hex characters. */
    private static Map<String, Set<String>> idMap(File file, boolean hashes) throws IOException {
        Map<String, Set<String>> out = new LinkedHashMap<String, Set<String>>();
        for (Map.Entry<String, JsonElement> entry : object(file).entrySet()) {
            String id = low(entry.getKey());
            // Keys that differ only in case, such as "JEI" and "jei", merge into one set.
            Set<String> values = out.containsKey(id) ? out.get(id) : new LinkedHashSet<String>();
            for (String value : strings(file, entry.getValue())) {
                // The values are already lowercased by strings(), so upper-case hex in the file is
                // accepted. Only the approved file is checked this way.
                if (hashes && !value.matches("[0-9a-f]{64}"))
                    throw new IOException(file.getName() + ": " + id + " has a malformed hash " + value);
                values.add(value);
            }
            // An id with an empty array still gets an entry; the evaluator then treats it as a
            // known mod with no approved hash, so any jar hash for it mismatches.
            out.put(id, values);
        }
        return out;
    }

    private static Set<String> idSet(File file) throws IOException {
        // Duplicates collapse, and first-seen order is kept.
        return new LinkedHashSet<String>(strings(file, parse(file)));
    }

    private static List<String> strings(File file, JsonElement element) throws IOException {
        if (!element.isJsonArray()) throw new IOException(file.getName() + ": expected a JSON array of strings");
        List<String> out = new ArrayList<String>();
        for (JsonElement value : element.getAsJsonArray()) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
                throw new IOException(file.getName() + ": expected a JSON array of strings");
            // Each value is trimmed and lowercased, and a single non-string element rejects the
            // whole file.
            out.add(low(value.getAsString().trim()));
        }
        return out;
    }

    private static JsonArray array(Set<String> values) {
        JsonArray out = new JsonArray();
        for (String value : values) out.add(value);
        return out;
    }

    private static String low(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }

    /** Outcome of activating a generation; summary() is the line /bralelor reload prints. */
    public static final class ReloadResult {
        public final PolicySnapshot snapshot;

        ReloadResult(PolicySnapshot snapshot) { this.snapshot = snapshot; }

        public String summary() {
            // Each count is a map or set size, so "approved mods" counts mod ids, not hashes.
            return "Policy generation " + snapshot.generation + " active: " + snapshot.approvedHashes.size() + " approved mods, "
                + snapshot.requiredMods.size() + " required, " + snapshot.bannedMods.size() + " banned, "
                + snapshot.platformVersions.size() + " platform components, " + snapshot.managedPaths.size() + " managed paths";
        }
    }
}
