/*
 * Adapts the Forge mod's AntiSkidConfig and Log4j Logger to the platform-neutral PolicySettings
 * and IntegrityLog interfaces and passes both to the PolicyStore constructor. Each settings method
 * reads the config field when called, so later changes to that config object show through.
 */
package com.bralelor.check.modlist;

import com.bralelor.config.AntiSkidConfig;
import com.bralelor.shared.platform.IntegrityLog;
import com.bralelor.shared.platform.PolicySettings;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeVersion;

import org.apache.logging.log4j.Logger;

/** Forge-specific policy source wiring. */
public final class PolicyManager extends PolicyStore {
    public PolicyManager(final AntiSkidConfig config, final Logger logger) {
        super(new PolicySettings() {
            // File names and reload options are forwarded per call rather than copied here.
            @Override public File policyFile(String name) { return config.policyFile(name); }
            @Override public String approvedFile() { return config.approvedModHashesFile; }
            @Override public String platformFile() { return config.platformComponentsFile; }
            @Override public String requiredFile() { return config.requiredModsFile; }
            @Override public String bannedFile() { return config.bannedModsFile; }
            @Override public String managedFile() { return config.managedPathsFile; }
            @Override public boolean liveReload() { return config.livePolicyReload; }
            @Override public int reloadSeconds() { return config.policyReloadIntervalSeconds; }
            @Override public Map<String, Set<String>> platformDefaults() {
                // A fresh LinkedHashMap on each call keeps the entries in the order mcp, fml,
                // forge.
                Map<String, Set<String>> out = new LinkedHashMap<String, Set<String>>();
                out.put("mcp", Collections.singleton("9.42"));
                out.put("fml", Collections.singleton("8.0.99.99"));
                // Lowercasing with Locale.ROOT keeps the version string the same whatever the
                // default locale.
                out.put("forge", Collections.singleton(ForgeVersion.getVersion().toLowerCase(Locale.ROOT)));
                return out;
            }
        }, new IntegrityLog() {
            // Each log call is forwarded unchanged to the given Log4j logger.
            @Override public void info(String text) { logger.info(text); }
            @Override public void warn(String text) { logger.warn(text); }
            @Override public void error(String text, Throwable failure) { logger.error(text, failure); }
        });
    }
}
