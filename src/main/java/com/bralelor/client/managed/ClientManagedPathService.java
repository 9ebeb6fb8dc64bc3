/*
 * Reads the local managed-path JSON, hashes each authored path under an instance root, and caches
 * the results sorted by name for display and export. scan does the blocking work and publishes the
 * list and any error through volatile statics. entries() returns that cache and, on first use,
 * asks ClientModlistScanner.refresh() to rebuild it. copyHash, entryJson and allJson turn only
 * successful scans into JSON ready for the server's managed_paths.json.
 */
package com.bralelor.client.managed;

import com.bralelor.BraleLor;
import com.bralelor.client.modlist.ClientModlistScanner;
import com.bralelor.shared.managed.ManagedPathHasher;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.managed.ManagedPathPolicyParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/** Scans the local managed-path authoring file and hashes each authored path. */
public final class ClientManagedPathService {
    /** Immutable authored rule and its locally calculated BLAKE3 verdict. */
    public static final class Entry {
        public final ManagedPathPolicy policy;
        public final ManagedPathHasher.Result result;

        Entry(ManagedPathPolicy policy, ManagedPathHasher.Result result) {
            this.policy = policy; this.result = result;
        }

        /**
         * Null result gives "Not Scanned"; a failure whose message contains "missing" in any case
         * gives "Missing", other failures "Scan Failed"; an empty expected hash gives "Local";
         * otherwise the hashes are compared ignoring case.
         */
        public String status() {
            if (result == null) return "Not Scanned";
            if (!result.succeeded()) {
                return result.failure.toLowerCase().contains("missing") ? "Missing" : "Scan Failed";
            }
            if (policy.expectedHash.length() == 0) return "Local";
            return policy.expectedHash.equalsIgnoreCase(result.hash) ? "Match" : "Mismatch";
        }
    }

    /**
     * Replaced as a whole by an unmodifiable list, so readers never see a half-built list.
     */
    private static volatile List<Entry> cached = Collections.emptyList();
    private static volatile String error = "";
    private static volatile boolean loaded;

    private ClientManagedPathService() {}

    public static List<Entry> entries() {
        if (!loaded) {
            // Set before refreshing so later calls return the cache instead of refreshing again.
            loaded = true;
            refresh();
        }
        return cached;
    }

    public static String error() { return error; }

    public static void refresh() { ClientModlistScanner.refresh(); }

    /** Blocking scan of the authored paths under the instance root, run by the local manifest build. */
    public static void scan(File instanceRoot) {
        List<Entry> next = new ArrayList<Entry>();
        File file = BraleLor.instance.getPaths().policy(BraleLor.instance.getConfig().managedPathsFile);
        try {
            // A missing file is not an error: the cache and error are cleared.
            if (!file.isFile()) {
                cached = Collections.emptyList(); error = ""; loaded = true; return;
            }
            FileReader reader = new FileReader(file);
            JsonElement root;
            // The reader is closed even when parsing throws.
            try { root = new JsonParser().parse(reader); } finally { reader.close(); }
            if (!root.isJsonObject()) {
                throw new IllegalArgumentException("managed_paths.json must contain an object");
            }
            List<ManagedPathPolicy> policies = ManagedPathPolicyParser.parse(root.getAsJsonObject(), ManagedPathPolicyParser.Mode.AUTHORING);
            for (ManagedPathPolicy policy : policies) {
                // Each path is hashed synchronously here, which is what makes this call blocking.
                next.add(new Entry(policy, ManagedPathHasher.hash(instanceRoot, policy.path, policy.type)));
            }
            // Sorting by name ignoring case gives the screen and exports a stable order.
            Collections.sort(next, new Comparator<Entry>() {
                @Override
                public int compare(Entry left, Entry right) {
                    return left.policy.name.compareToIgnoreCase(right.policy.name);
                }
            });
            // The cache is only replaced on success; on a later failure the previous list stays
            // and only the error text changes.
            cached = Collections.unmodifiableList(next); error = "";
        } catch (CancellationException stopped) {
            // Cancellation is rethrown so a stopped scan reaches the caller rather than being
            // recorded as an error, and loaded is left unchanged.
            throw stopped;
        } catch (Exception exception) {
            error = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        }
        loaded = true;
    }

    public static String copyHash(Entry entry) {
        return entry != null && entry.result != null && entry.result.succeeded() ? entry.result.hash : "";
    }

    public static String entryJson(Entry entry) {
        // Entries without a successful hash produce an empty string.
        if (copyHash(entry).length() == 0) return "";
        // Produces a `"name": {...}` fragment that can be pasted into an existing JSON object.
        return quote(entry.policy.name) + ": " + new GsonBuilder().setPrettyPrinting().create().toJson(value(entry));
    }

    public static String allJson() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        // Entries are added in the cache's sorted order; a repeated name overwrites the earlier
        // value in the map.
        for (Entry entry : entries()) if (copyHash(entry).length() > 0) out.put(entry.policy.name, value(entry));
        return new GsonBuilder().setPrettyPrinting().create().toJson(out);
    }

    /**
     * Reads result.hash directly, so callers first check copyHash to ensure the scan succeeded.
     */
    private static Map<String, String> value(Entry entry) {
        Map<String, String> value = new LinkedHashMap<String, String>();
        value.put("path", entry.policy.path);
        value.put("type", entry.policy.type.wireName());
        value.put("expectedHash", entry.result.hash);
        return value;
    }

    /**
     * Gson quoting escapes characters in the name that would break the JSON fragment.
     */
    private static String quote(String value) { return new Gson().toJson(value); }
}
