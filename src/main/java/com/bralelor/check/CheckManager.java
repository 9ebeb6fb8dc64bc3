/*
 * Connects the anti-skid checks to Forge's server events. Login injects the packet monitor and
 * starts the handshake and modlist verification for the player, and logout drops that player's
 * state in every component. The end of each server tick expires network frames and polls the main
 * config file about once a second. When the checks are enabled, the same tick also polls policy,
 * flushes revalidation and ticks every listed player through the packet monitor, handshake and
 * modlist checks before ticking violations. Server start and stop both wipe all shared state
 * through clearStates.
 */
package com.bralelor.check;

import com.bralelor.check.modlist.HashCandidates;
import com.bralelor.check.modlist.ModlistVerificationManager;
import com.bralelor.check.modlist.PolicyStore;
import com.bralelor.config.AntiSkidConfig;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.modlist.ModlistReport;
import com.bralelor.violation.ViolationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.Logger;

public class CheckManager {
    private final AntiSkidConfig config;
    private final ViolationManager violations;
    private final ClientIntegrityCheck clientIntegrity;
    private final PacketMonitor packetMonitor;
    private final ClientHandshakeHandler clientHandshakeHandler;
    private final ModlistVerificationManager modlistVerification;
    /**
     * Fingerprint of the main config file: lastModified XOR length. For example, 1000 ^ 24 gives
     * 1008.
     */
    private long configStamp;
    /**
     * A changed fingerprint seen once and waiting for confirmation on the next poll; -1 means
     * nothing is pending.
     */
    private long configCandidate = -1L;
    /**
     * Wall-clock time of the next config poll; it starts at 0, so the first END tick polls at
     * once.
     */
    private long nextConfigPoll;

    public CheckManager(AntiSkidConfig config, ViolationManager violations, Logger logger) {
        this.config = config;
        this.violations = violations;
        this.clientIntegrity = new ClientIntegrityCheck(config, violations, logger);
        this.packetMonitor = new PacketMonitor(this, logger);
        this.clientHandshakeHandler = new ClientHandshakeHandler(config, logger);
        this.modlistVerification = new ModlistVerificationManager(config, logger);
        // Taking the baseline here means an unchanged file never triggers a reload on the first
        // poll.
        this.configStamp = config.getPaths().mainConfig().lastModified() ^ config.getPaths().mainConfig().length();
    }

    /**
     * Used both at server start and at server stop, so no per-player state or frames carry from
     * one server session to the next.
     */
    public void clearStates() {
        AntiSkidNetwork.clearFrames();
        this.packetMonitor.detachAll();
        this.packetMonitor.clear();
        this.clientHandshakeHandler.clear();
        this.modlistVerification.clear();
    }

    public String statusLine() {
        return "enabled=" + this.config.globalEnabled
            + ", integrity=" + this.config.enableModlistVerification
            + ", runtimeSignatures=" + this.config.clientIntegrityCheck
            + ", timeoutTicks=" + this.config.modlistChallengeTimeoutTicks
            + ", policyGeneration=" + this.modlistVerification.policyGeneration()
            + ", livePolicyReload=" + this.config.livePolicyReload;
    }

    public String debugStateLine() {
        return "activeHandlers=" + this.packetMonitor.activeHandlerCount()
            + ", handshakeTrackers=" + this.clientHandshakeHandler.trackedCount()
            + ", policyGeneration=" + this.modlistVerification.policyGeneration();
    }

    public AntiSkidConfig getConfig() {
        return this.config;
    }

    public void flag(EntityPlayerMP player, String checkName, int amount, String reason) {
        this.violations.flag(player, checkName, amount, reason);
    }

    public boolean isDebug() {
        return this.config.debug;
    }

    public ClientHandshakeHandler getClientHandshakeHandler() {
        return this.clientHandshakeHandler;
    }

    public void handleInvalidModlistResponse(EntityPlayerMP player) {
        this.modlistVerification.invalidResponse(player);
    }

    public void handleModlistResponse(EntityPlayerMP player, ModlistReport report) {
        this.modlistVerification.handleResponse(player, report);
    }

    public List<HashCandidates.Candidate> hashUpdates() {
        return this.modlistVerification.hashUpdates();
    }

    public boolean hashUpdateConflicts(String key) {
        return this.modlistVerification.hashUpdateConflicts(key);
    }

    public String acceptHashUpdate(String key, String hash, String admin) throws Exception {
        return this.modlistVerification.acceptHashUpdate(key, hash, admin);
    }

    public void rejectHashUpdate(String key, String hash, String admin) {
        this.modlistVerification.rejectHashUpdate(key, hash, admin);
    }

    public PolicyStore.ReloadResult reloadModlistRules() throws Exception {
        return this.modlistVerification.reloadRules();
    }

    public boolean reloadRuntimeConfig() {
        return this.config.reloadLiveSafe();
    }

    public void onServerStarted(MinecraftServer server) {
        this.clearStates();
    }

    public void onServerStopping() {
        this.clearStates();
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players who join while the checks are disabled get no handshake or modlist challenge. If
        // the checks are enabled later, the tick loop still injects the packet monitor for them,
        // but the handshake tick finds no state and does nothing.
        if (!this.config.globalEnabled || !(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP)event.player;
        this.packetMonitor.inject(player);
        this.clientHandshakeHandler.begin(player);
        this.modlistVerification.begin(player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cleanup does not depend on globalEnabled, so state created while enabled is still
        // dropped after the checks are turned off.
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP)event.player;
        AntiSkidNetwork.clearFrames(player);
        this.packetMonitor.remove(player);
        this.clientHandshakeHandler.remove(player);
        this.modlistVerification.remove(player);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase continues, so the work below runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        AntiSkidNetwork.expireFrames();
        long wall = System.currentTimeMillis();
        if (wall >= this.nextConfigPoll) {
            this.nextConfigPoll = wall + 1000L;
            // The config is reloaded only once a changed stamp is seen on two consecutive polls
            long observed = this.config.getPaths().mainConfig().lastModified()
                ^ this.config.getPaths().mainConfig().length();
            // Trace with stamp S. The file is saved and gives X, so the first poll stores X as the
            // candidate and the next poll sees X again and reloads. If the file changes again to Y
            // in between, the candidate just moves to Y. If it goes back to S, the candidate is
            // dropped with no reload.
            if (observed == this.configStamp) {
                this.configCandidate = -1L;
            } else if (observed == this.configCandidate) {
                // The boolean result is ignored, and the stamp advances either way, so a failed
                // reload is not retried until the file changes again.
                this.config.reloadLiveSafe();
                this.configStamp = observed;
                this.configCandidate = -1L;
            } else {
                this.configCandidate = observed;
            }
        }
        // Config polling sits above this check, so setting globalEnabled back on in the file still
        // takes effect while the checks are off.
        if (!this.config.globalEnabled) {
            return;
        }
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        // Without a server or a value from func_184103_al there are no players to tick, so policy
        // polling and revalidation are skipped as well.
        if (server == null || server.func_184103_al() == null) {
            return;
        }
        this.modlistVerification.pollPolicy();
        this.modlistVerification.flushRevalidation();
        ArrayList<EntityPlayerMP> players = new ArrayList<EntityPlayerMP>();
        // Injection is tried on every tick for every listed player, not only at login. The
        // handshake tick also receives whether a modlist challenge is still pending for that
        // player.
        for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
            players.add(player);
            this.packetMonitor.inject(player);
            this.clientHandshakeHandler.tick(player, this.modlistVerification.isChallengePending(player));
            this.modlistVerification.tick(player);
        }
        // Violations get the same snapshot of players that was ticked above.
        this.violations.tick(players);
    }

    @SubscribeEvent
    public void onServerCustomPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        // FML custom payloads are inspected only when clientIntegrityCheck is also on, while
        // inspectInboundPacket below checks only globalEnabled.
        if (!this.config.globalEnabled || !this.config.clientIntegrityCheck || event == null || event.getPacket() == null) {
            return;
        }
        EntityPlayerMP player = this.playerFromHandler(event.getHandler());
        if (player != null) {
            this.clientIntegrity.inspectFmlPayload(player, event.getPacket());
        }
    }

    public void inspectInboundPacket(EntityPlayerMP player, Object packet) {
        if (!this.config.globalEnabled || player == null || packet == null) {
            return;
        }
        this.clientIntegrity.inspectPacket(player, packet);
    }

    /**
     * A NetHandlerPlayServer yields its field_147369_b directly. Any other handler has its public
     * no-argument methods scanned, and the first one whose return type is EntityPlayerMP or a
     * subtype is invoked. An invocation that throws is ignored and the scan moves on, but a
     * successful call that returns null ends the search with null.
     */
    private EntityPlayerMP playerFromHandler(Object handler) {
        if (handler instanceof NetHandlerPlayServer) {
            return ((NetHandlerPlayServer)handler).field_147369_b;
        }
        if (handler == null) {
            return null;
        }
        for (Method method : handler.getClass().getMethods()) {
            try {
                if (method.getParameterTypes().length != 0 || !EntityPlayerMP.class.isAssignableFrom(method.getReturnType())) continue;
                return (EntityPlayerMP)method.invoke(handler);
            }
            catch (Exception exception) {}
        }
        return null;
    }
}
