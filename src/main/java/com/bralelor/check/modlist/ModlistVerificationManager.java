/*
 * Runs the server's modlist challenge for each remote player and decides whether that player
 * passes. send stores one Challenge per UUID in pending, with a random nonce, a snapshot of the
 * current policy and a deadline. handleResponse checks the report against that nonce, evaluates it
 * against the snapshot, and then either sends a positive result or calls fail. tick expires
 * overdue challenges and schedules rechecks, and pollPolicy must advance tickCounter before those
 * calls. A policy change sets revalidatePending, and flushRevalidation then re-challenges players
 * judged under an older generation; every public entry point is synchronized, so all maps are
 * touched only under the instance lock.
 */
package com.bralelor.check.modlist;

import com.bralelor.config.AntiSkidConfig;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.modlist.ModlistReport;
import com.bralelor.shared.modlist.ModlistReportValidator;
import com.bralelor.shared.platform.VerificationFailure;
import com.bralelor.util.ServerLogPolicy;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.FMLCommonHandler;

import org.apache.logging.log4j.Logger;

/** Authoritative server-side state machine for client modlist attestations. */
public class ModlistVerificationManager {
    /**
     * Fixed set of component ids given to every evaluator built in verify. It is filled once by
     * the static block and never changed afterwards.
     */
    private static final Set<String> PLATFORM_COMPONENT_IDS = new HashSet<String>();

    static {
        PLATFORM_COMPONENT_IDS.add("mcp");
        PLATFORM_COMPONENT_IDS.add("fml");
        PLATFORM_COMPONENT_IDS.add("forge");
    }

    private final AntiSkidConfig config;
    private final PolicyManager policyManager;
    private final KnownModHashUpdateService hashUpdates;
    private final Logger logger;
    private final SecureRandom random = new SecureRandom();
    /**
     * Holds at most one outstanding challenge per UUID, because send overwrites any earlier entry.
     * Every outcome in handleResponse, a timeout in tick, remove and clear each drop the entry.
     */
    private final Map<UUID, Challenge> pending = new HashMap<UUID, Challenge>();
    /**
     * Millisecond time of each player's last evaluated check. A missing entry reads as 0 through
     * lastMillis, so a recheck counts as already due.
     */
    private final Map<UUID, Long> lastChecks = new HashMap<UUID, Long>();
    /**
     * SimpleDateFormat is not thread-safe. It is only reached through status, and every caller of
     * status holds the instance lock.
     */
    private final SimpleDateFormat auditDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set.add on this set returns false once a UUID is recorded, so the local-player skip message
     * is logged once per player until remove or clear.
     */
    private final Set<UUID> localPlayerSkipLogged = new HashSet<UUID>();

    /**
     * Advanced only by pollPolicy. tick runs its recheck test only when the counter is a multiple
     * of 20.
     */
    private int tickCounter;
    private boolean revalidatePending;

    public ModlistVerificationManager(AntiSkidConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.policyManager = new PolicyManager(config, logger);
        this.hashUpdates = new KnownModHashUpdateService(logger);
    }

    /**
     * Starts a challenge unless verification is off, the player has no id, or the player is the
     * local owner. Calling it again replaces any pending challenge.
     */
    public synchronized void begin(EntityPlayerMP player) {
        if (!config.enableModlistVerification || player == null || player.func_146103_bH() == null) return;
        if (isLocalIntegratedPlayer(player)) {
            if (localPlayerSkipLogged.add(player.func_146103_bH().getId())) {
                logger.info("[BraleLor] Local integrated-server player detected; remote modlist attestation not required.");
            }
            return;
        }
        send(player);
    }

    /**
     * Drops all per-player state, so a later challenge starts with no last-check time and a
     * recorded generation of 0.
     */
    public synchronized void remove(EntityPlayerMP player) {
        if (player == null || player.func_146103_bH() == null) return;
        UUID id = player.func_146103_bH().getId();
        pending.remove(id);
        lastChecks.remove(id);
        lastPolicyGenerations.remove(id);
        localPlayerSkipLogged.remove(id);
    }

    public synchronized void clear() {
        pending.clear();
        lastChecks.clear();
        lastPolicyGenerations.clear();
        localPlayerSkipLogged.clear();
        // With the flag reset too, flushRevalidation does nothing until another policy change sets
        // it again.
        revalidatePending = false;
    }

    public synchronized void tick(EntityPlayerMP player) {
        if (!config.enableModlistVerification || player == null || player.func_146103_bH() == null) return;
        if (isLocalIntegratedPlayer(player)) return;
        UUID id = player.func_146103_bH().getId();
        Challenge challenge = pending.get(id);
        long now = System.currentTimeMillis();
        // The expired challenge is removed before fail. In WARN mode the player stays, and the
        // code below may issue a new challenge once the interval has passed.
        if (challenge != null && expired(challenge, now)) {
            pending.remove(id);
            fail(player, challenge, "challenge_timeout", "client response did not arrive before deadline");
        }

        // Tick count used only as an on/off switch: zero or negative minutes disable rechecks. The
        // due test on the next line uses milliseconds, so 5 minutes needs 300000 ms since the last
        // check.
        int interval = Math.max(0, config.modlistRecheckIntervalMinutes) * 60 * 20;
        // A pending challenge blocks a second one, and the counter test limits the check to one
        // call in 20.
        if (interval <= 0 || tickCounter % 20 != 0 || pending.get(id) != null) return;
        if (now - lastMillis(player) >= config.modlistRecheckIntervalMinutes * 60000L) send(player);
    }

    public synchronized void handleResponse(EntityPlayerMP player, ModlistReport report) {
        if (!config.enableModlistVerification || player == null || player.func_146103_bH() == null) return;
        if (isLocalIntegratedPlayer(player)) return;
        if (report == null) {
            invalidResponse(player);
            return;
        }

        UUID id = player.func_146103_bH().getId();
        Challenge challenge = pending.get(id);
        // A response with no pending challenge fails with a null challenge. No result packet is
        // sent, and the log shows UNINITIALIZED.
        if (challenge == null) {
            fail(player, null, "unexpected_state", "response received with no pending challenge");
            return;
        }

        long now = System.currentTimeMillis();
        // Marked before the deadline test, so a late response still logs responseReceived=true.
        challenge.responseReceived = true;
        transition(player, challenge, "RESPONSE_RECEIVED", "responseReceived=true entries=" + report.entries.size());

        if (expired(challenge, now)) {
            pending.remove(id);
            fail(player, challenge, "challenge_timeout", "response arrived after deadline");
            return;
        }

        // The validator returns null when the report passes. A Failure carries the reason, the
        // detail and whether the nonce matched.
        ModlistReportValidator.Failure validation = ModlistReportValidator.validate(report, challenge.nonce);
        if (validation != null) {
            challenge.nonceValid = validation.nonceValid;
            pending.remove(id);
            fail(player, challenge, validation.reason, validation.detail);
            return;
        }
        challenge.nonceValid = true;
        challenge.state = "VALIDATING";

        challenge.manifestValid = true;
        List<ModlistPolicyEvaluator.Problem> problems;
        // An evaluator RuntimeException becomes an internal_error failure instead of escaping this
        // method, and the challenge is still dropped.
        try {
            problems = verify(report, id, challenge.policy);
        } catch (RuntimeException failure) {
            pending.remove(id);
            logger.error("AntiSkid verification policy evaluation failed", failure);
            fail(player, challenge, "internal_error", "policy evaluation exception");
            return;
        }
        pending.remove(id);
        // The generation is recorded whether or not problems are found, so flushRevalidation will
        // not re-challenge a player already judged under this generation.
        lastPolicyGenerations.put(id, challenge.policy.generation);
        challenge.completed = true;
        challenge.hashValidationComplete = true;
        challenge.last = now;
        // The recheck interval counts from this evaluation, even when it failed.
        lastChecks.put(id, now);

        if (config.enableSensitiveDetectionDebug && config.enableDebugDetectionLogging && ServerLogPolicy.canLogDetection(config)) {
            for (ModlistPolicyEvaluator.Problem problem : problems) {
                logger.warn("AntiSkid verification detail reason=" + problem.reason + " " + problem.detail);
            }
        }
        if (!problems.isEmpty()) {
            ModlistPolicyEvaluator.Problem first = problems.get(0);
            List<String> reasons = new ArrayList<String>();
            for (ModlistPolicyEvaluator.Problem problem : problems) reasons.add(problem.reason);
            // All problem reasons go to VerificationFailure.select, and the name it returns
            // becomes the failure reason. The detail keeps the first reason and the count, for
            // example "x problemCount=3".
            fail(player, challenge, VerificationFailure.select(reasons).name(), first.reason + " problemCount=" + problems.size());
        } else {
            AntiSkidNetwork.sendVerificationResult(player, challenge.nonce, true);
            challenge.state = "VALID";
            if (ServerLogPolicy.canLogDetection(config)) logger.info(status(player, challenge, "failureReason=none"));
        }
    }

    private long lastMillis(EntityPlayerMP player) {
        Long value = lastChecks.get(player.func_146103_bH().getId());
        return value == null ? 0L : value.longValue();
    }

    public synchronized boolean isChallengePending(EntityPlayerMP player) {
        return player != null && player.func_146103_bH() != null && pending.containsKey(player.func_146103_bH().getId());
    }

    /**
     * The challenge keeps the policy snapshot taken now, so a reload before the reply does not
     * change what the reply is judged against.
     */
    private void send(EntityPlayerMP player) {
        if (isLocalIntegratedPlayer(player)) return;
        long nonce = random.nextLong();
        long now = System.currentTimeMillis();
        Challenge challenge = new Challenge(nonce, now, policyManager.current(), config.modlistChallengeTimeoutTicks);
        pending.put(player.func_146103_bH().getId(), challenge);
        AntiSkidNetwork.sendModlistChallenge(player, nonce, challenge.timeoutTicks, challenge.policy.managedPaths);
        transition(player, challenge, "AWAITING_RESPONSE",
            "challengeSent=true timeoutTicks=" + challenge.timeoutTicks + " deadlineMillis=" + challenge.deadlineMillis);
    }

    /**
     * The test is strictly greater, so a response arriving exactly at the deadline is accepted.
     */
    private boolean expired(Challenge challenge, long now) {
        return now > challenge.deadlineMillis;
    }

    /**
     * Builds fresh options from the config on each call. The observer passes hash candidates to
     * hashUpdates and logs each entry's classification when debug logging is allowed.
     */
    private List<ModlistPolicyEvaluator.Problem> verify(ModlistReport report, UUID player, PolicySnapshot rules) {
        ModlistPolicyEvaluator.Options options = new ModlistPolicyEvaluator.Options(
            config.allowUnknownClientMods, config.allowKnownModHashUpdates, config.requireAntiSkidSelfHash,
            "bralelor", PLATFORM_COMPONENT_IDS);
        return new ModlistPolicyEvaluator(options, new ModlistPolicyEvaluator.Observer() {
            @Override public void candidate(String key, Set<String> configured, String hash,
                    String modId, String version, String fileName, UUID player) {
                // Recorded candidates are what hashUpdates, acceptHashUpdate and rejectHashUpdate
                // later list, approve or reject.
                hashUpdates.observe(key, configured, hash, modId, version, fileName, player);
            }

            @Override public void entry(ModlistReport.Entry entry, ModlistPolicyEvaluator.SourcePolicy policy,
                    boolean valid) {
                if (!config.enableDebugDetectionLogging || !ServerLogPolicy.canLogDetection(config)) return;
                logger.info("BraleLor modlist policy modId=" + low(entry.modid)
                    + " version=" + entry.version + " sourceType=" + entry.sourceType
                    + " classification=" + low(policy.name())
                    + " hashRequired=" + (policy == ModlistPolicyEvaluator.SourcePolicy.HASHED_ARTIFACT)
                    + " validation=" + (valid ? "passed" : "failed"));
            }
        }).verify(report, player, rules);
    }

    public synchronized List<HashCandidates.Candidate> hashUpdates() { return hashUpdates.list(); }

    /**
     * Keys go through low, so lookups ignore case and a null key becomes an empty string.
     */
    public synchronized boolean hashUpdateConflicts(String key) { return hashUpdates.conflicts(low(key)); }

    public synchronized String acceptHashUpdate(String key, String hash, String administrator) throws Exception {
        HashCandidates.Candidate candidate = hashUpdates.require(low(key), low(hash));
        // Keys starting with "managed:" are approved through approveManagedHash, and all other
        // keys through approveHash.
        PolicyStore.ReloadResult result = candidate.policyKey.startsWith("managed:")
            ? policyManager.approveManagedHash(candidate.policyKey, candidate.candidateHash)
            : policyManager.approveHash(candidate.policyKey, candidate.candidateHash);
        hashUpdates.accepted(candidate, administrator);
        policyChanged(result);
        return candidate.policyKey;
    }

    public synchronized void rejectHashUpdate(String key, String hash, String administrator) {
        hashUpdates.reject(low(key), low(hash), administrator);
    }

    public synchronized PolicyStore.ReloadResult reloadRules() throws Exception {
        PolicyStore.ReloadResult result = policyManager.reload();
        policyChanged(result);
        return result;
    }

    public synchronized long policyGeneration() {
        return policyManager.current().generation;
    }

    /**
     * Must run once per server tick before the players' tick calls, because it advances
     * tickCounter. If a reload throws, the current generation stays active and the error is only
     * logged.
     */
    public synchronized void pollPolicy() {
        tickCounter++; // once a server tick, before each player's tick
        try {
            PolicyStore.ReloadResult result = policyManager.poll(System.currentTimeMillis());
            if (result != null) policyChanged(result);
        } catch (Exception e) {
            logger.error("[BraleLor] Automatic policy reload failed; generation "
                + policyManager.current().generation + " remains active", e);
        }
    }

    /**
     * A null result means nothing was reloaded. A real result only marks revalidation when the
     * config asks for it.
     */
    private void policyChanged(PolicyStore.ReloadResult result) {
        if (result != null && config.revalidateClientsOnPolicyChange) revalidatePending = true;
    }

    /**
     * Sends a challenge to each remote player whose recorded generation is below the current one;
     * a player with no record counts as 0. For example, with generation 4 current, a player last
     * judged at 3 is challenged. The flag stays set while any player is pending or has just been
     * sent a challenge, and is cleared only by a pass that finds neither.
     */
    public synchronized void flushRevalidation() {
        if (!revalidatePending) return;
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null || server.func_184103_al() == null) return;
        boolean waiting = false;
        for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
            if (isLocalIntegratedPlayer(player)) continue;
            UUID id = player.func_146103_bH().getId();
            if (pending.containsKey(id)) { waiting = true; continue; }
            if (lastPolicyGeneration(player) < policyManager.current().generation) {
                send(player);
                waiting = true;
            }
        }
        revalidatePending = waiting;
    }

    /**
     * Returns true only when a server exists, func_71262_S() is false, and the player's
     * func_70005_c_() matches func_71214_G() ignoring case.
     */
    private boolean isLocalIntegratedPlayer(EntityPlayerMP player) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null || server.func_71262_S() || player == null) return false;
        String owner = server.func_71214_G();
        return owner != null && owner.equalsIgnoreCase(player.func_70005_c_());
    }

    private long lastPolicyGeneration(EntityPlayerMP player) {
        Long value = lastPolicyGenerations.get(player.func_146103_bH().getId());
        return value == null ? 0L : value.longValue();
    }

    /**
     * Generation of the policy snapshot each player's last evaluated report was judged against.
     */
    private final Map<UUID, Long> lastPolicyGenerations = new HashMap<UUID, Long>();

    /**
     * Fails using whatever challenge is pending and leaves that entry in pending.
     */
    public synchronized void invalidResponse(EntityPlayerMP player) {
        if (config.enableModlistVerification
                && !isLocalIntegratedPlayer(player))
            fail(player, pending.get(player.func_146103_bH().getId()),
                "malformed_response", "invalid manifest transport");
    }

    /**
     * A result packet is sent only when there is a challenge. WARN mode logs, alerts staff and
     * returns; any other mode reaches the final call with the message configured for this reason.
     */
    private void fail(EntityPlayerMP player, Challenge challenge, String reason, String detail) {
        if (challenge != null) {
            AntiSkidNetwork.sendVerificationResult(player, challenge.nonce, false);
        }
        if (challenge != null) { challenge.state = "INVALID"; challenge.failureReason = reason; }
        String message = status(player, challenge,
            "category=" + VerificationFailure.fromReason(reason) + " failureReason=" + reason + " details=" + detail);
        if (ServerLogPolicy.canLogDetection(config)) logger.warn(message);
        if (config.modlistVerificationMode == AntiSkidConfig.ModlistVerificationMode.WARN) {
            // In WARN mode the failure counts as a check, which pushes the next recheck a full
            // interval away.
            if (challenge != null) lastChecks.put(player.func_146103_bH().getId(), System.currentTimeMillis());
            notifyStaff(message);
            return;
        }
        player.field_71135_a.func_194028_b(new TextComponentString(config.verificationMessages.message(reason)));
    }

    private void transition(EntityPlayerMP player, Challenge challenge, String state, String detail) {
        challenge.state = state;
        if (ServerLogPolicy.canLogDetection(config)) logger.info(status(player, challenge, detail));
    }

    /**
     * Age is elapsed milliseconds divided by 50, so 1234 ms gives 24 ticks. With no challenge, the
     * configured timeout and the current generation are reported instead.
     */
    private String status(EntityPlayerMP player, Challenge challenge, String detail) {
        long ageTicks = challenge == null ? 0L : Math.max(0L, (System.currentTimeMillis() - challenge.startedAt) / 50L);
        return "BraleLor modlist verification time=" + auditDate.format(new Date())
            + " player=" + player.func_70005_c_() + " uuid=" + player.func_146103_bH().getId()
            + " integrityState=" + (challenge == null ? "UNINITIALIZED" : challenge.state)
            + " challengeSent=" + (challenge != null)
            + " responseReceived=" + (challenge != null && challenge.responseReceived)
            + " modManifestReceived=" + (challenge != null && challenge.responseReceived)
            + " nonceValid=" + (challenge != null && challenge.nonceValid)
            + " manifestValid=" + (challenge != null && challenge.manifestValid)
            + " hashValidationComplete=" + (challenge != null && challenge.hashValidationComplete)
            + " verificationAgeTicks=" + ageTicks
            + " timeoutTicks=" + (challenge == null ? config.modlistChallengeTimeoutTicks : challenge.timeoutTicks)
            + " policyGeneration=" + (challenge == null ? policyManager.current().generation : challenge.policy.generation)
            + " action=" + config.modlistVerificationMode + " " + detail;
    }

    /**
     * Sends the message to each listed player for whom func_152596_g returns true. It sends
     * nothing when the log policy forbids detection output.
     */
    private void notifyStaff(String message) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null || server.func_184103_al() == null || !ServerLogPolicy.canLogDetection(config)) return;
        for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
            if (server.func_184103_al().func_152596_g(player.func_146103_bH()))
                player.func_145747_a(new TextComponentString("[BraleLor] " + message));
        }
    }

    private String low(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Per-player challenge record. Nonce, policy, timeout and deadline are set at creation;
     * handleResponse fills in the flags and state, and status reads them.
     */
    private static class Challenge {
        long nonce;
        final int timeoutTicks;
        final long deadlineMillis;
        final PolicySnapshot policy;
        long startedAt;
        long last;
        boolean completed;
        boolean responseReceived;
        boolean nonceValid;
        boolean manifestValid;
        boolean hashValidationComplete;
        String state = "CHALLENGE_CREATED";
        String failureReason = "";

        Challenge(long nonce, long startedAt, PolicySnapshot policy, int timeoutTicks) {
            this.nonce = nonce;
            this.startedAt = startedAt;
            this.policy = policy;
            this.timeoutTicks = timeoutTicks;
            // Ticks convert at 50 ms each, so 200 ticks give a deadline 10000 ms after start. The
            // 50L keeps the multiplication in long arithmetic.
            this.deadlineMillis = startedAt + timeoutTicks * 50L;
        }
    }
}
