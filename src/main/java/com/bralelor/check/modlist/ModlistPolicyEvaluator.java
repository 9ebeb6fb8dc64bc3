/*
 * Checks one client-reported mod list against a policy snapshot, entry by entry, and returns the
 * problems found; an empty list means the report passed. Each entry is first classified by source.
 * A banned match takes precedence over every other rule, and otherwise the class picks which rule
 * applies. After the entries, required mods and managed-path rules are checked against the whole
 * report. The Observer is told the class and the pass or fail of every entry, and it receives
 * mismatched hashes when hash updates are allowed; that is how candidates reach review. Between
 * calls the evaluator keeps only its options and observer.
 */
package com.bralelor.check.modlist;

import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.modlist.ModlistReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Evaluates a validated client manifest against one policy generation. */
public final class ModlistPolicyEvaluator {
    /** How an entry is classed; only HASHED_ARTIFACT must carry an approved hash. */
    public enum SourcePolicy { PLATFORM_COMPONENT, GAME_RUNTIME, SELF, HASHED_ARTIFACT, UNHASHABLE }

    /**
     * The self id and platform ids are lowercased once here, so classify can compare them directly
     * with the lowercased entry ids.
     */
    public static final class Options {
        final boolean allowUnknownClientMods, allowKnownModHashUpdates, requireAntiSkidSelfHash;
        final String selfModId;
        final Set<String> platformComponentIds = new HashSet<String>();

        public Options(boolean allowUnknownClientMods, boolean allowKnownModHashUpdates, boolean requireAntiSkidSelfHash,
                String selfModId, Set<String> platformComponentIds) {
            this.allowUnknownClientMods = allowUnknownClientMods;
            this.allowKnownModHashUpdates = allowKnownModHashUpdates;
            this.requireAntiSkidSelfHash = requireAntiSkidSelfHash;
            this.selfModId = low(selfModId);
            for (String id : platformComponentIds) this.platformComponentIds.add(low(id));
        }
    }

    public interface Observer {
        /** A changed hash of a configured mod or managed path, to be reviewed by an administrator. */
        void candidate(String key, Set<String> configured, String hash, String modId, String version, String fileName, UUID player);

        /**
         * valid is true when the entry added no problem to the list.
         */
        void entry(ModlistReport.Entry entry, SourcePolicy policy, boolean valid);
    }

    public static final class Problem {
        public final String reason, detail;

        Problem(String reason, String detail) { this.reason = reason; this.detail = detail; }
    }

    private final Options options;
    private final Observer observer;

    public ModlistPolicyEvaluator(Options options, Observer observer) {
        this.options = options;
        this.observer = observer;
    }

    public List<Problem> verify(ModlistReport report, UUID player, PolicySnapshot policy) {
        List<Problem> problems = new ArrayList<Problem>();
        Set<String> present = new HashSet<String>();
        for (ModlistReport.Entry entry : report.entries) {
            // low turns null into "" and lowercases, so absent fields cannot throw. Lowercasing
            // also lets ids and hashes match the lowercase snapshot.
            String id = low(entry.modid), hash = low(entry.hash);
            present.add(id);
            SourcePolicy source = classify(entry, id, hash);
            // The problem count is remembered so that, after the branches, it can tell whether
            // this entry added a problem.
            int before = problems.size();
            // A ban matches the id, the lowercased file name or the hash, and the hash is only
            // compared when the entry has one.
            if (policy.bannedMods.contains(id) || policy.bannedMods.contains(low(entry.fileName))
                    || (hash.length() > 0 && policy.bannedMods.contains(hash))) {
                problems.add(new Problem("banned_mod", "modid=" + id + " file=" + entry.fileName));
            } else if (source == SourcePolicy.PLATFORM_COMPONENT) {
                Set<String> versions = policy.platformVersions.get(id);
                // A component missing from platformVersions fails the entry. The reported version
                // is lowercased and trimmed first, so " 14.23 " is compared as "14.23".
                if (versions == null || !versions.contains(low(entry.version).trim()))
                    problems.add(new Problem("platform_version", "component=" + id + " version=" + entry.version));
            } else if (source == SourcePolicy.SELF) {
                Set<String> approved = policy.approvedHashes.get(id);
                // The self hash is enforced only when the option is on and at least one approved
                // hash exists for the self id. With none configured, any self hash passes.
                if (options.requireAntiSkidSelfHash && approved != null && !approved.isEmpty() && !approved.contains(hash))
                    problems.add(new Problem("self_hash_mismatch", "modid=" + id + " hash=" + hash));
            } else if (source == SourcePolicy.UNHASHABLE) {
                // An UNHASHABLE entry is always a problem. GAME_RUNTIME matches none of these
                // branches, so it passes unless it is banned.
                problems.add(new Problem("unhashable_source", "modid=" + id + " sourceType=" + entry.sourceType));
            } else if (source == SourcePolicy.HASHED_ARTIFACT) {
                Set<String> approved = policy.approvedHashes.get(id);
                // A hashed jar whose id has no approved-hash entry passes only when unknown client
                // mods are allowed.
                if (approved == null) {
                    if (!options.allowUnknownClientMods) problems.add(new Problem("unknown_mod", "modid=" + id + " file=" + entry.fileName));
                } else if (!approved.contains(hash)) {
                    problems.add(new Problem("hash_mismatch", "modid=" + id + " file=" + entry.fileName + " hash=" + hash));
                    // The mismatch stays a problem either way; the observer only records it for
                    // review. For example, approved {a} with reported hash b gives hash_mismatch
                    // and candidate(id, {a}, b, ...), passing the original-case modid.
                    if (options.allowKnownModHashUpdates)
                        observer.candidate(id, approved, hash, entry.modid, entry.version, entry.fileName, player);
                }
            }
            // This is reported for every entry, banned ones included.
            observer.entry(entry, source, problems.size() == before);
        }
        for (String required : policy.requiredMods)
            if (!present.contains(required)) problems.add(new Problem("missing_required_mod", "modid=" + required));
        // Every managed-path rule is checked, so a rule the report omits still yields
        // managed_path_missing.
        for (ManagedPathPolicy rule : policy.managedPaths) managedPath(rule, report, player, problems);
        return problems;
    }

    private SourcePolicy classify(ModlistReport.Entry entry, String id, String hash) {
        // The order decides overlaps: a platform id wins over the self id, and both win over the
        // runtime and jar tests.
        if (options.platformComponentIds.contains(id)) return SourcePolicy.PLATFORM_COMPONENT;
        if (id.equals(options.selfModId)) return SourcePolicy.SELF;
        // sourceType is compared case-sensitively, so "Jar" or "RUNTIME" falls through to
        // UNHASHABLE.
        if ("runtime".equals(entry.sourceType) && "minecraft".equals(id)) return SourcePolicy.GAME_RUNTIME;
        if ("jar".equals(entry.sourceType) && hash.length() > 0) return SourcePolicy.HASHED_ARTIFACT;
        return SourcePolicy.UNHASHABLE;
    }

    private void managedPath(ManagedPathPolicy rule, ModlistReport report, UUID player, List<Problem> problems) {
        ModlistReport.ManagedPathEntry reported = null;
        // Names are matched case-sensitively, and if a name is reported more than once the last
        // entry wins.
        for (ModlistReport.ManagedPathEntry entry : report.managedPaths) if (rule.name.equals(entry.name)) reported = entry;
        String failure = reported == null || reported.failure == null ? "" : reported.failure;
        // Any failure text containing "missing" is treated as missing rather than as a mismatch.
        if (reported == null || failure.contains("missing")) {
            problems.add(new Problem("managed_path_missing", "name=" + rule.name + " path=" + rule.path));
        } else if (failure.length() > 0) {
            problems.add(new Problem("managed_path_mismatch", "name=" + rule.name + " failure=" + failure));
        } else if (!low(rule.expectedHash).equals(low(reported.hash))) {
            problems.add(new Problem("managed_path_mismatch", "name=" + rule.name + " hash=" + low(reported.hash)));
            // The key is "managed:" plus the lowercased rule name, which approveManagedHash later
            // splits at the first colon. An empty reported hash is never offered as a candidate.
            if (options.allowKnownModHashUpdates && low(reported.hash).length() > 0)
                observer.candidate("managed:" + low(rule.name), Collections.singleton(rule.expectedHash), low(reported.hash),
                    rule.name, rule.type.wireName(), rule.path, player);
        }
    }

    private static String low(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
}
