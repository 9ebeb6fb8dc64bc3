package com.bralelor.check.modlist;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Changed hashes of configured mods or managed paths awaiting an administrator's decision. */
public final class HashCandidates {
    private HashCandidates() {}

    public static final class Candidate {
        public final String policyKey, modId, version, fileName;
        /** The hashes configured when first seen, joined with ",". */
        public final String configuredHash;
        public final String candidateHash;
        private final Set<UUID> players = new HashSet<UUID>();
        private int observations;

        Candidate(String policyKey, String modId, String version, String fileName, String configuredHash, String candidateHash) {
            this.policyKey = policyKey; this.modId = modId; this.version = version; this.fileName = fileName;
            this.configuredHash = configuredHash; this.candidateHash = candidateHash;
        }

        void observe(UUID player) {
            observations++;
            if (player != null) players.add(player);
        }

        /** How often the candidate was reported, e.g. "3 (2 players)". */
        public String observations() { return observations + " (" + players.size() + (players.size() == 1 ? " player)" : " players)"); }
    }
}
