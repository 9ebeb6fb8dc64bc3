/*
 * Default proxy hooks that shared code can call on either side: queries return false and handlers
 * do nothing. Only the five-argument modlist hook does any work; it delegates to the four-argument
 * one, so a subclass that overrides just that one still receives framed challenges.
 */
package com.bralelor.proxy;

import com.bralelor.config.AntiSkidConfig;
import com.bralelor.shared.managed.ManagedPathPolicy;

import java.util.List;

public class CommonProxy {
    public void handleVerificationResult(long nonce, boolean accepted) {}

    // Default ignores the framing flag and falls back to the unframed variant.
    public void handleModlistChallenge(int format, long nonce, int timeout, List<ManagedPathPolicy> paths, boolean framed) {
        handleModlistChallenge(format, nonce, timeout, paths);
    }

    public boolean currentConnection(Object handler) { return false; }

    public boolean verificationWritable() { return false; }

    public void executeClient(Runnable task) {}

    public void initClient(AntiSkidConfig config) {}

    public void handleChallenge(int protocolVersion, long challenge, int heartbeatIntervalSeconds) {}

    public void handleModlistChallenge(int formatVersion, long nonce, int timeoutTicks, List<ManagedPathPolicy> managedPaths) {}
}
