/*
 * Client-side proxy hooks that pass server verification messages into the client scanners and
 * answer questions about the live server connection. Integrity challenges reach `scanner`, which
 * exists only after `initClient`, so challenges that arrive earlier are dropped. Modlist
 * challenges and verification results go to the static `ClientModlistScanner` whether or not
 * `initClient` has run.
 */
package com.bralelor.proxy;

import com.bralelor.BraleLor;
import com.bralelor.client.ClientIntegrityScanner;
import com.bralelor.client.gui.ClientGuiHandler;
import com.bralelor.client.modlist.ClientManifestService;
import com.bralelor.client.modlist.ClientModlistScanner;
import com.bralelor.config.AntiSkidConfig;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.ClientDetectionReport;
import com.bralelor.shared.managed.ManagedPathPolicy;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;

public class ClientProxy extends CommonProxy {
    /**
     * Created in `initClient`; while it is null, `handleChallenge` returns without doing anything.
     */
    private ClientIntegrityScanner scanner;

    @Override public void handleVerificationResult(long nonce, boolean accepted) {
        ClientModlistScanner.resolved(nonce, accepted);
    }

    @Override public boolean currentConnection(Object handler) {
        // Identity comparison with the connection object the client holds right now, so a handler
        // from an earlier connection returns false; a null handler matches when no connection is
        // held.
        return Minecraft.func_71410_x().func_147114_u() == handler;
    }

    @Override public boolean verificationWritable() {
        // Checks for a connection first so the chained call cannot hit null; returns false when
        // there is no connection or when Netty reports the channel as not writable, which happens
        // when its outbound buffer passes the high-water mark.
        return Minecraft.func_71410_x().func_147114_u() != null
                && Minecraft.func_71410_x().func_147114_u().func_147298_b().channel().isWritable();
    }

    @Override public void executeClient(Runnable task) { Minecraft.func_71410_x().func_152344_a(task); }

    @Override public void initClient(AntiSkidConfig config) {
        this.scanner = new ClientIntegrityScanner(config);
        // The scanner is registered on the FML bus before any challenge can use it.
        FMLCommonHandler.instance().bus().register(scanner);
        ClientGuiHandler gui = new ClientGuiHandler();
        // The GUI handler goes on both the FML bus and the Forge event bus so it receives events
        // posted on either.
        FMLCommonHandler.instance().bus().register(gui);
        MinecraftForge.EVENT_BUS.register(gui);
        ClientModlistScanner.refresh();
    }

    @Override public void handleChallenge(int protocolVersion, long challenge, int heartbeatIntervalSeconds) {
        if (scanner == null) return;
        // Only protocol version 2 is understood; anything else is reported back as a mismatch.
        if (protocolVersion != 2) {
            // The report names version 2, the only version this client speaks, and echoes the
            // challenge so the server can match it. The scanner is not armed, so no heartbeat
            // follows.
            AntiSkidNetwork.sendReport(new ClientDetectionReport(2, challenge, 0, "protocol mismatch", null));
            return;
        }
        scanner.setChallenge(challenge, heartbeatIntervalSeconds);
    }

    @Override
    public void handleModlistChallenge(int formatVersion, long nonce, int timeoutTicks, List<ManagedPathPolicy> managedPaths) {
        // The challenge is marked as seen before logging and scanning, so it counts even if the
        // request fails.
        ClientManifestService.serverChallengeSeen();
        // Logging is skipped when the mod instance or its logger is not set up, but the scan
        // request below still goes out.
        if (BraleLor.instance != null && BraleLor.instance.getLogger() != null) {
            BraleLor.instance.getLogger().info("BraleLor modlist client integrityState=CHALLENGE_RECEIVED challengeReceived=true nonce=" + nonce + " timeoutTicks=" + timeoutTicks);
        }
        ClientModlistScanner.request(formatVersion, nonce, timeoutTicks, managedPaths);
    }

    @Override public void handleModlistChallenge(int format, long nonce, int timeout, List<ManagedPathPolicy> paths, boolean framed) {
        ClientManifestService.serverChallengeSeen();
        // Unlike the four-argument overload, this path does not log, and it passes the `framed`
        // flag through.
        ClientModlistScanner.request(format, nonce, timeout, paths, framed);
    }
}
