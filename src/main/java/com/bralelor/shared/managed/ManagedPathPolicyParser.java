/*
 * Turns a JSON object of named entries into a list of ManagedPathPolicy rules and refuses the
 * whole input with IllegalArgumentException at the first bad entry. For each entry the path is
 * normalised by checkPath and the type is resolved by its wire name. The hash is trimmed,
 * lowercased and checked as 64 hex digits, and the mode decides whether a hash is required.
 * ManagedPathHasher also uses checkPath before hashing.
 */
package com.bralelor.shared.managed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reads managed_paths.json: {"name": {"path": ..., "type": "file"|"directory", "expectedHash": ...}}. */
public final class ManagedPathPolicyParser {
    /** SERVER: expectedHash required (64 hex); AUTHORING: optional. */
    public enum Mode { AUTHORING, SERVER }

    private ManagedPathPolicyParser() {}

    public static List<ManagedPathPolicy> parse(JsonObject root, Mode mode) {
        List<ManagedPathPolicy> out = new ArrayList<ManagedPathPolicy>();
        Set<String> names = new HashSet<String>();
        for (Map.Entry<String, JsonElement> item : root.entrySet()) {
            String name = item.getKey();
            // Names are compared case-insensitively, so "Config" and "config" count as duplicates,
            // while the stored name keeps its own case.
            if (!names.add(name.toLowerCase(Locale.ROOT))) throw refuse(name, "duplicate name");
            if (!item.getValue().isJsonObject()) throw refuse(name, "must be an object");
            JsonObject entry = item.getValue().getAsJsonObject();
            String path = text(entry, "path");
            if (path == null || path.trim().isEmpty()) throw refuse(name, "missing path");
            try {
                // The path is stored in normalised form, so " ./config//a.txt" becomes
                // "config/a.txt".
                path = checkPath(path);
            } catch (IllegalArgumentException bad) {
                throw refuse(name, bad.getMessage());
            }
            String typeName = text(entry, "type");
            ManagedPathPolicy.Type type;
            try {
                type = ManagedPathPolicy.Type.fromWireName(typeName);
            } catch (IllegalArgumentException bad) {
                throw refuse(name, "unknown type '" + typeName + "' (file or directory)");
            }
            String hash = text(entry, "expectedHash");
            // A hash written in upper case is accepted and stored in lowercase.
            hash = hash == null ? "" : hash.trim().toLowerCase(Locale.ROOT);
            if (hash.isEmpty() && mode == Mode.SERVER) throw refuse(name, "missing expectedHash");
            if (!hash.isEmpty() && !hash.matches("[0-9a-f]{64}")) throw refuse(name, "expectedHash must be 64 hex characters");
            out.add(new ManagedPathPolicy(name, path, type, hash));
        }
        return out;
    }

    /** Returns the normalised '/'-separated relative path; refuses absolute, empty and escaping paths. */
    public static String checkPath(String path) {
        String slashed = path == null ? "" : path.trim().replace('\\', '/');
        // Drive-letter forms such as "C:foo" are refused along with paths that are absolute on the
        // host, so a Windows-style path is rejected on any platform.
        if (slashed.startsWith("/") || slashed.matches("^[A-Za-z]:.*") || new File(slashed).isAbsolute()) {
            throw new IllegalArgumentException("absolute path not allowed: " + path);
        }
        List<String> parts = new ArrayList<String>();
        for (String part : slashed.split("/")) {
            // Empty segments from doubled or trailing slashes are dropped, and so is ".". A ".."
            // removes the last kept segment, so "a/../b" gives "b", while "../b" and "a/../../b"
            // are refused.
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part)) {
                if (parts.isEmpty()) throw new IllegalArgumentException("path leaves the instance root: " + path);
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        // A path that reduces to nothing, such as "." or "a/..", is refused here.
        if (parts.isEmpty()) throw new IllegalArgumentException("empty path: " + path);
        StringBuilder out = new StringBuilder();
        for (String part : parts) out.append(out.length() == 0 ? "" : "/").append(part);
        return out.toString();
    }

    private static String text(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        // Objects, arrays and JSON null read as absent. Numbers and booleans are read as their
        // text.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static IllegalArgumentException refuse(String name, String why) {
        return new IllegalArgumentException("managed path entry '" + name + "': " + why);
    }
}
