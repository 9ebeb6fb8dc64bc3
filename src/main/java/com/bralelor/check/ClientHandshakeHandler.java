/*
 * Keeps one handshake record per player UUID. begin sends a random challenge with a response
 * deadline, and handleReport accepts only a report with protocol version 2 that echoes that
 * challenge, then records its score and details. tick enforces the first-response deadline and
 * afterwards watches for gaps between reports as missing heartbeats. Failures, high scores and
 * missing heartbeats go through a configured action: LOG only logs, WARN also messages staff, BAN
 * bans and then disconnects, and any other value disconnects. The integrated server's owner is
 * skipped throughout. Every public method except the constructor is synchronized, so the state map
 * and the shared date formatter are used under one lock.
 */
package com.bralelor.check;

import com.bralelor.config.AntiSkidConfig;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.ClientDetectionReport;
import com.bralelor.util.ServerLogPolicy;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.FMLCommonHandler;

import org.apache.logging.log4j.Logger;

public class ClientHandshakeHandler {
    private final AntiSkidConfig config;
    private final Logger logger;
    /**
     * SecureRandom keeps the 64-bit challenge unpredictable, so a client cannot answer without
     * having received it.
     */
    private final Random random = new SecureRandom();
    /**
     * Keyed by the UUID from func_146103_bH().getId(), so a player who reconnects maps to the same
     * entry.
     */
    private final Map<UUID, HandshakeState> states = new HashMap<UUID, HandshakeState>();
    private final SimpleDateFormat auditDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ClientHandshakeHandler(AntiSkidConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * A second begin for the same UUID replaces the old state, which resets completion and issues
     * a fresh challenge.
     */
    public synchronized void begin(EntityPlayerMP player) {
        if (!this.config.globalEnabled || player == null || player.func_146103_bH() == null || player.func_146103_bH().getId() == null || this.isLocalIntegratedPlayer(player)) {
            return;
        }
        long now = System.currentTimeMillis();
        long challenge = this.random.nextLong();
        // Modlist verification extends the deadline by its timeout counted as 50 ms ticks. For
        // example, a 30 s handshake timeout plus 200 ticks gives now + 30000 + 10000 = now + 40000
        // ms.
        long deadline = now + this.config.clientHandshakeTimeoutSeconds * 1000L + (this.config.enableModlistVerification ? this.config.modlistChallengeTimeoutTicks * 50L : 0L);
        HandshakeState state = new HandshakeState(challenge, deadline, now);
        this.states.put(player.func_146103_bH().getId(), state);
        // The client is sent 0 as the heartbeat interval when heartbeats are disabled.
        int heartbeatSeconds = this.config.clientIntegrityHeartbeatEnabled ? this.config.clientIntegrityHeartbeatIntervalSeconds : 0;
        AntiSkidNetwork.sendChallenge(player, challenge, heartbeatSeconds);
        if (this.config.enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(this.config)) {
            this.logger.info("BraleLor sent client handshake challenge to " + player.func_70005_c_() + " protocol=" + 2 + " heartbeatSeconds=" + heartbeatSeconds);
        }
    }

    public synchronized void clear() {
        this.states.clear();
    }

    public synchronized void remove(EntityPlayerMP player) {
        if (player == null || player.func_146103_bH() == null) {
            return;
        }
        this.states.remove(player.func_146103_bH().getId());
    }

    public synchronized void tick(EntityPlayerMP player, boolean modlistChallengePending) {
        if (player == null || player.func_146103_bH() == null || this.isLocalIntegratedPlayer(player)) {
            return;
        }
        HandshakeState state = this.states.get(player.func_146103_bH().getId());
        if (state == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The timeout fires only when requireClientMod is set. Marking the state complete makes it
        // fire once, and after that the heartbeat check takes over, with its first audit no
        // earlier than one heartbeat timeout later. If requireClientMod is off, an unanswered
        // state stays incomplete and heartbeat auditing never starts.
        if (this.config.requireClientMod && !state.complete && now > state.deadlineMillis) {
            this.applyClientFailureAction(player, "handshake_timeout", "required client handshake response did not arrive before its deadline");
            state.complete = true;
            state.nextMissingAuditMillis = now + this.config.clientIntegrityHeartbeatTimeoutSeconds * 1000L;
            return;
        }
        // lastReportMillis starts at creation time, so the gap is measured from begin until a
        // report arrives. Example with a 60 s timeout: no report by 61 s makes the missing count 1
        // and the next audit due at 121 s, so audits repeat at most once per timeout.
        if (state.complete && this.config.clientIntegrityHeartbeatEnabled && now - state.lastReportMillis > this.config.clientIntegrityHeartbeatTimeoutSeconds * 1000L && now >= state.nextMissingAuditMillis) {
            ++state.missingHeartbeats;
            state.nextMissingAuditMillis = now + this.config.clientIntegrityHeartbeatTimeoutSeconds * 1000L;
            this.applyMissingHeartbeatAction(player, state, now);
        }
    }

    public synchronized int trackedCount() {
        return this.states.size();
    }

    public synchronized void handleReport(EntityPlayerMP player, ClientDetectionReport report) {
        if (!this.config.globalEnabled || player == null || player.func_146103_bH() == null || this.isLocalIntegratedPlayer(player)) {
            return;
        }
        // A null report is punished even when requireClientMod is off, unlike the mismatches
        // checked below.
        if (report == null) {
            this.applyClientFailureAction(player, "malformed_response", "invalid runtime verification response");
            return;
        }
        UUID uuid = player.func_146103_bH().getId();
        long now = System.currentTimeMillis();
        HandshakeState state = this.states.get(uuid);
        // A response with no state, as after logout cleanup or clear, is punished only when the
        // client mod is required.
        if (state == null) {
            if (this.config.requireClientMod) {
                this.applyClientFailureAction(player, "unexpected_handshake_response", "response received with no handshake state");
            }
            return;
        }
        if (report.getProtocolVersion() != 2) {
            if (this.config.enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(this.config)) {
                this.logger.warn("BraleLor client protocol mismatch player=" + player.func_70005_c_());
            }
            if (this.config.requireClientMod) {
                this.applyClientFailureAction(player, "protocol_mismatch", "client integrity protocol mismatch");
            }
            return;
        }
        if (state.challenge != report.getChallenge()) {
            if (this.config.enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(this.config)) {
                this.logger.warn("BraleLor client handshake challenge mismatch player=" + player.func_70005_c_());
            }
            if (this.config.requireClientMod) {
                this.applyClientFailureAction(player, "handshake_nonce_mismatch", "client integrity challenge mismatch");
            }
            return;
        }
        // This must run before lastDetails is replaced below, because it compares against the
        // previous report's details.
        Set<String> newDetails = this.newDetailsSinceLastReport(state, report);
        state.complete = true;
        ++state.reportCount;
        state.lastReportMillis = now;
        state.nextMissingAuditMillis = now + this.config.clientIntegrityHeartbeatTimeoutSeconds * 1000L;
        state.lastReportScore = report.getScore();
        state.lastSummary = report.getSummary();
        state.lastDetails.clear();
        state.lastDetails.addAll(report.getDetails());
        this.logAuditReport(player, report, newDetails, now);
        // The threshold is inclusive: a score equal to clientDetectionThreshold triggers the
        // detection action.
        if (report.getScore() >= this.config.clientDetectionThreshold) {
            this.applyDetectionAction(player, report);
        }
    }

    private Set<String> newDetailsSinceLastReport(HandshakeState state, ClientDetectionReport report) {
        HashSet<String> newDetails = new HashSet<String>();
        for (String detail : report.getDetails()) {
            if (state.lastDetails.contains(detail)) continue;
            newDetails.add(detail);
        }
        return newDetails;
    }

    private void logAuditReport(EntityPlayerMP player, ClientDetectionReport report, Set<String> newDetails, long now) {
        if (!ServerLogPolicy.canLogDetection(this.config)) {
            return;
        }
        // A report below the threshold is still logged when it carries any detail not seen last
        // time. For example, previous details {a} and current {a, b} give {b}, so the report is
        // logged. Otherwise the report is logged only with debug detection logging.
        boolean actionable = report.getScore() >= this.config.clientDetectionThreshold || !newDetails.isEmpty();
        if (!actionable && !this.config.enableDebugDetectionLogging) {
            return;
        }
        // This line carries no score or details; those appear only when both sensitive and
        // detection debug are on.
        String message = "BraleLor verification summary time=" + this.auditDate.format(new Date(now)) + " player=" + player.func_70005_c_() + " uuid=" + player.func_146103_bH().getId() + " category=invalid client integrity state action=" + this.configuredActionName(report);
        this.logger.warn(message);
        if (this.config.enableSensitiveDetectionDebug && this.config.enableDebugDetectionLogging) {
            this.logger.warn("BraleLor sensitive verification debug player=" + player.func_70005_c_() + " score=" + report.getScore() + " details=" + report.detailsForLog(true));
        }
    }

    private String configuredActionName(ClientDetectionReport report) {
        return String.valueOf(this.config.clientDetectionAction);
    }

    private void applyDetectionAction(EntityPlayerMP player, ClientDetectionReport report) {
        this.applyClientFailureAction(player, "runtime_integrity_invalid", "client integrity score=" + report.getScore());
    }

    /**
     * The audit line is always logged first. Note that for WARN the staff notice depends on the
     * log policy, whereas the heartbeat path below notifies staff unconditionally.
     */
    private void applyClientFailureAction(EntityPlayerMP player, String failureReason, String detail) {
        String audit = "BraleLor verification summary time=" + this.auditDate.format(new Date()) + " player=" + player.func_70005_c_() + " uuid=" + player.func_146103_bH().getId() + " failureReason=" + failureReason + " details=" + detail + " action=" + this.config.clientDetectionAction;
        this.logger.warn(audit);
        // The player-facing reason comes from the configured messages keyed by failure reason,
        // kept apart from the detailed audit text.
        String publicReason = this.config.verificationMessages.message(failureReason);
        if (this.config.clientDetectionAction == AntiSkidConfig.ClientDetectionAction.LOG) {
            return;
        }
        if (this.config.clientDetectionAction == AntiSkidConfig.ClientDetectionAction.WARN) {
            if (ServerLogPolicy.canLogDetection(this.config)) {
                this.notifyStaff(audit);
            }
            return;
        }
        if (this.config.clientDetectionAction == AntiSkidConfig.ClientDetectionAction.BAN) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            if (server != null) {
                server.func_71187_D().func_71556_a(server, "ban " + player.func_70005_c_() + " " + publicReason);
            }
        }
        // Reached by BAN and by any action that is neither LOG nor WARN, handing the public reason
        // to the player's field_71135_a.
        player.field_71135_a.func_194028_b(new TextComponentString(publicReason));
    }

    /**
     * Mirrors applyClientFailureAction, but uses clientHeartbeatMissingAction and the
     * heartbeat_timeout message.
     */
    private void applyMissingHeartbeatAction(EntityPlayerMP player, HandshakeState state, long now) {
        String message = "BraleLor verification summary time=" + this.auditDate.format(new Date(now)) + " player=" + player.func_70005_c_() + " missingCount=" + state.missingHeartbeats + " secondsSinceLast=" + (now - state.lastReportMillis) / 1000L + " failureReason=heartbeat_timeout action=" + this.config.clientHeartbeatMissingAction;
        this.logger.warn(message);
        if (this.config.clientHeartbeatMissingAction == AntiSkidConfig.ClientDetectionAction.LOG) {
            return;
        }
        if (this.config.clientHeartbeatMissingAction == AntiSkidConfig.ClientDetectionAction.WARN) {
            this.notifyStaff(message);
            return;
        }
        String publicReason = this.config.verificationMessages.message("heartbeat_timeout");
        if (this.config.clientHeartbeatMissingAction == AntiSkidConfig.ClientDetectionAction.BAN) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            if (server != null) {
                server.func_71187_D().func_71556_a(server, "ban " + player.func_70005_c_() + " " + publicReason);
            }
        }
        player.field_71135_a.func_194028_b(new TextComponentString(publicReason));
    }

    /**
     * Sends the message only to listed players for whom func_152596_g returns true on their
     * func_146103_bH().
     */
    private void notifyStaff(String message) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server != null && server.func_184103_al() != null) {
            for (EntityPlayerMP staff : server.func_184103_al().func_181057_v()) {
                if (!server.func_184103_al().func_152596_g(staff.func_146103_bH())) continue;
                staff.func_145747_a(new TextComponentString("[BraleLor] " + message));
            }
        }
    }

    /**
     * Returns false when there is no server, when func_71262_S is true, or when the player is
     * null. Otherwise it compares func_71214_G with the player's func_70005_c_, ignoring case.
     */
    private boolean isLocalIntegratedPlayer(EntityPlayerMP player) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null || server.func_71262_S() || player == null) {
            return false;
        }
        String owner = server.func_71214_G();
        return owner != null && owner.equalsIgnoreCase(player.func_70005_c_());
    }

    /**
     * Per-player handshake record owned by the states map and changed only inside the synchronized
     * methods. nextMissingAuditMillis limits how often missing-heartbeat actions can repeat, and
     * lastDetails holds the previous report's details for the new-detail comparison.
     */
    private static class HandshakeState {
        final long challenge;
        long deadlineMillis;
        boolean complete;
        int lastReportScore;
        int reportCount;
        int missingHeartbeats;
        long lastReportMillis;
        long nextMissingAuditMillis;
        String lastSummary;
        final Set<String> lastDetails = new HashSet<String>();

        HandshakeState(long challenge, long deadlineMillis, long now) {
            this.challenge = challenge;
            this.deadlineMillis = deadlineMillis;
            this.lastReportMillis = now;
            this.nextMissingAuditMillis = now;
        }
    }
}
