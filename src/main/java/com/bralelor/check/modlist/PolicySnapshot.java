/*
 * Holds one generation of policy data as read-only collections, so threads can share it while a
 * newer generation replaces it. The constructor copies every collection it receives and wraps the
 * copies unmodifiable, so later changes to the caller's maps or sets do not reach the snapshot. No
 * lowercasing happens here; PolicyStore lowercases the values before building a snapshot.
 */
package com.bralelor.check.modlist;

import com.bralelor.shared.managed.ManagedPathPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One immutable generation of the modlist policy; ids, hashes and versions are lowercase. */
public final class PolicySnapshot {
    /**
     * PolicyStore increases this by one on each successful reload; 0 is the empty snapshot it
     * starts with.
     */
    public final long generation;
    public final Map<String, Set<String>> approvedHashes;
    public final Map<String, Set<String>> platformVersions;
    public final Set<String> requiredMods;
    public final Set<String> bannedMods;
    public final List<ManagedPathPolicy> managedPaths;

    /**
     * The constructor is package-private, so only code in this package can build snapshots.
     */
    PolicySnapshot(long generation, Map<String, Set<String>> approvedHashes, Map<String, Set<String>> platformVersions,
            Set<String> requiredMods, Set<String> bannedMods, List<ManagedPathPolicy> managedPaths) {
        this.generation = generation;
        this.approvedHashes = frozen(approvedHashes);
        this.platformVersions = frozen(platformVersions);
        this.requiredMods = Collections.unmodifiableSet(new LinkedHashSet<String>(requiredMods));
        this.bannedMods = Collections.unmodifiableSet(new LinkedHashSet<String>(bannedMods));
        this.managedPaths = Collections.unmodifiableList(new ArrayList<ManagedPathPolicy>(managedPaths));
    }

    /**
     * This is the all-empty policy: no approved hashes, platform versions, required or banned
     * mods, or managed paths.
     */
    static PolicySnapshot empty(long generation) {
        Map<String, Set<String>> none = Collections.emptyMap();
        return new PolicySnapshot(generation, none, none, Collections.<String>emptySet(), Collections.<String>emptySet(),
            Collections.<ManagedPathPolicy>emptyList());
    }

    /**
     * Copying only the outer map would leave the inner sets shared and mutable, so each inner set
     * is copied and wrapped as well. The LinkedHash copies keep insertion order.
     */
    private static Map<String, Set<String>> frozen(Map<String, Set<String>> source) {
        Map<String, Set<String>> copy = new LinkedHashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> entry : source.entrySet())
            copy.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<String>(entry.getValue())));
        return Collections.unmodifiableMap(copy);
    }
}
