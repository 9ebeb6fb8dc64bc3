/*
 * Keeps an in-memory record, per policy key, of reported hashes that did not match the configured
 * set, so an administrator can review them. observe is fed by the evaluator's candidate callback.
 * It creates one candidate for each distinct key and hash pair and counts repeat reports. list,
 * conflicts and require serve the review side, and accepted or reject clear entries once a
 * decision is made. Every method synchronizes on the instance, so reports from several players do
 * not interleave with administrator actions. Nothing is persisted, and the pending map starts
 * empty on each construction.
 */
package com.bralelor.check.modlist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/** Records changed hashes of configured mods for review; nothing here is ever trusted automatically. */
public final class KnownModHashUpdateService {
    private final Logger logger;
    /**
     * The outer map is keyed by policy key and the inner map by candidate hash. The LinkedHashMaps
     * keep first-seen order, so list() returns candidates in the order their keys and hashes first
     * appeared.
     */
    private final Map<String, Map<String, HashCandidates.Candidate>> pending = new LinkedHashMap<String, Map<String, HashCandidates.Candidate>>();

    public KnownModHashUpdateService(Logger logger) { this.logger = logger; }

    public synchronized void observe(String key, Set<String> configured, String hash, String modId, String version,
            String fileName, UUID player) {
        Map<String, HashCandidates.Candidate> byHash = pending.get(key);
        if (byHash == null) pending.put(key, byHash = new LinkedHashMap<String, HashCandidates.Candidate>());
        HashCandidates.Candidate candidate = byHash.get(hash);
        if (candidate == null) {
            StringBuilder joined = new StringBuilder();
            // The configured set is sorted through a TreeSet, so the same set always gives the
            // same string, e.g. {"bb","aa"} becomes "aa,bb". The string is built only on the first
            // sighting, and later reports keep it even if the configured set has changed since.
            for (String value : new TreeSet<String>(configured)) joined.append(joined.length() == 0 ? "" : ",").append(value);
            candidate = new HashCandidates.Candidate(key, modId, version, fileName, joined.toString(), hash);
            byHash.put(hash, candidate);
            logger.info("[BraleLor] Pending hash candidate recorded for review: key=" + key + " candidate=" + hash
                + " configured=" + candidate.configuredHash + " (not trusted until accepted with /bralelor hashupdate)");
        }
        // This runs for new and existing candidates alike, so the count includes the first report.
        // A null player adds to the count but not to the player set.
        candidate.observe(player);
    }

    public synchronized List<HashCandidates.Candidate> list() {
        List<HashCandidates.Candidate> out = new ArrayList<HashCandidates.Candidate>();
        for (Map<String, HashCandidates.Candidate> byHash : pending.values()) out.addAll(byHash.values());
        return out;
    }

    /** True when more than one candidate hash is pending for the key. */
    public synchronized boolean conflicts(String key) {
        Map<String, HashCandidates.Candidate> byHash = pending.get(key);
        return byHash != null && byHash.size() > 1;
    }

    public synchronized HashCandidates.Candidate require(String key, String hash) {
        Map<String, HashCandidates.Candidate> byHash = pending.get(key);
        HashCandidates.Candidate candidate = byHash == null ? null : byHash.get(hash);
        // An unknown pair throws instead of returning null, so the caller can show the message to
        // the administrator.
        if (candidate == null) throw new IllegalArgumentException("No pending hash candidate for " + key + " with hash " + hash);
        return candidate;
    }

    /** Drops every pending candidate of the accepted key. */
    public synchronized void accepted(HashCandidates.Candidate candidate, String administrator) {
        // Removing the whole key also discards any other competing hashes that were pending for
        // it.
        pending.remove(candidate.policyKey);
        logger.info("[BraleLor] Hash update accepted by " + administrator + ": key=" + candidate.policyKey
            + " hash=" + candidate.candidateHash + " previous=" + candidate.configuredHash);
    }

    public synchronized void reject(String key, String hash, String administrator) {
        // require throws for an unknown pair before byHash is used, so the lines below always find
        // the entry.
        require(key, hash);
        Map<String, HashCandidates.Candidate> byHash = pending.get(key);
        byHash.remove(hash);
        // Once its last hash is rejected, the key is dropped so it no longer shows up as pending.
        if (byHash.isEmpty()) pending.remove(key);
        logger.info("[BraleLor] Hash update rejected by " + administrator + ": key=" + key + " hash=" + hash);
    }
}
