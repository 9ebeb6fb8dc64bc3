/*
 * Loads the BraleLor server options from bralelor.cfg in the directory supplied by AntiSkidPaths
 * into public fields that other code reads directly. load() builds a Forge Configuration, reads
 * each key with its default and bounds, fills in the disconnect texts, and falls back to
 * safeDefaults() if any read throws. The file is written back afterwards whenever Forge reports
 * changes. reloadLiveSafe() runs a full load on a throwaway instance and copies values over only
 * when that load succeeded, so a broken edit leaves the running values in place.
 */
package com.bralelor.config;

import com.bralelor.shared.platform.VerificationMessages;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

import org.apache.logging.log4j.Logger;

public class AntiSkidConfig {
    /**
     * Action taken once punishmentThreshold is reached; parseAction maps any unrecognized text to
     * KICK.
     */
    public enum ActionMode { WARN, KICK, BAN }

    /**
     * Parsed by parseModlistMode with the same trim, upper-case and KICK fallback rule as the
     * other enums.
     */
    public enum ModlistVerificationMode { STRICT, WARN, KICK }

    /**
     * Shared by clientDetectionAction and clientHeartbeatMissingAction; LOG is only available
     * here, not in ActionMode.
     */
    public enum ClientDetectionAction { LOG, WARN, KICK, BAN }

    /**
     * Fixed directory layout; also resolves policy file names and the main config file for every
     * load.
     */
    private final AntiSkidPaths paths;
    private final Logger logger;
    /**
     * Replaced by a fresh Configuration on each load(), so it always reflects the file as read
     * from disk at that moment.
     */
    private Configuration config;
    /**
     * Set to false at the start of load() and to true only after every key has been read;
     * reloadLiveSafe() checks it on the replacement instance.
     */
    private boolean lastLoadSuccessful;
    /**
     * Swapped out as a whole object by reloadLiveSafe() rather than refilled in place.
     */
    public VerificationMessages verificationMessages = new VerificationMessages();

    public boolean globalEnabled;
    public boolean loggingEnabled;
    public boolean debug;
    public boolean enableDebugNetworkLogging;
    public boolean enableDebugDetectionLogging;
    public boolean enableDedicatedServerDetectionLogs;
    public boolean enableIntegratedServerDetectionLogs;
    public boolean enableSensitiveDetectionDebug;
    public boolean fileLoggingEnabled;

    public ActionMode actionMode;
    public int punishmentThreshold;
    public int violationDecaySeconds;
    public int logCooldownSeconds;

    public boolean clientIntegrityCheck;
    /**
     * Volatile, like the other scanner toggles, so writes from one thread become visible to
     * readers on other threads without locking.
     */
    public volatile boolean enableClientIntegrityScanner;
    public boolean clientIntegrityHeartbeatEnabled;
    public boolean requireClientMod;
    public int clientHandshakeTimeoutSeconds;
    public int clientIntegrityHeartbeatIntervalSeconds;
    public int clientIntegrityHeartbeatTimeoutSeconds;
    public ClientDetectionAction clientDetectionAction;
    public ClientDetectionAction clientHeartbeatMissingAction;
    public int clientDetectionThreshold;
    public volatile boolean clientArtifactDetection;
    public volatile boolean clientChannelIndicatorDetection;
    public volatile boolean clientRuntimeRegistryDetection;
    public volatile boolean debugClientScanner;

    public boolean enableModlistVerification;
    public ModlistVerificationMode modlistVerificationMode;
    public boolean allowUnknownClientMods;
    // Off by default: a changed hash for an already-configured mod is not trusted automatically;
    // when enabled it is only recorded for administrator review.
    public boolean allowKnownModHashUpdates;
    public boolean livePolicyReload;
    public int policyReloadIntervalSeconds;
    public boolean revalidateClientsOnPolicyChange;
    public int modlistChallengeTimeoutTicks;
    public int modlistRecheckIntervalMinutes;
    public boolean requireAntiSkidSelfHash;
    public String approvedModHashesFile;
    public String platformComponentsFile;
    public String requiredModsFile;
    public String bannedModsFile;
    public String managedPathsFile;
    public volatile boolean verificationDiagnostics;
    /**
     * 0 means no throttling; the upper bound is 1024.
     */
    public int verificationHashMiBPerSecond;

    public AntiSkidConfig(AntiSkidPaths paths, Logger logger) {
        this.paths = paths;
        this.logger = logger;
    }

    /**
     * Reads every option in sequence inside one try block, so a RuntimeException at any key
     * abandons the remaining keys and switches to safeDefaults().
     */
    public void load() {
        lastLoadSuccessful = false;
        // A new instance on every call means values from a previous load never carry over into
        // this one.
        config = new Configuration(paths.mainConfig());
        try {
            config.load();

            globalEnabled = config.getBoolean("globalEnabled", "general", true,
                    "Master switch for all BraleLor checks.");
            loggingEnabled = config.getBoolean("loggingEnabled", "general", true,
                    "Log detections to the normal server log.");
            fileLoggingEnabled = config.getBoolean("fileLoggingEnabled", "general", false,
                    "Also append concise detections to logs/bralelor.log.");
            // Verbose diagnostics are opt-in; normal detection logging stays on by default.
            debug = config.getBoolean("debug", "general", false,
                    "Enable verbose diagnostics. Do not leave enabled on busy servers.");
            enableDebugNetworkLogging = config.getBoolean("enableDebugNetworkLogging", "general", false,
                    "Enable verbose packet challenge/response diagnostics.");
            enableDebugDetectionLogging = config.getBoolean("enableDebugDetectionLogging", "general", false,
                    "Enable detailed verification diagnostics.");
            enableDedicatedServerDetectionLogs = config.getBoolean("enableDedicatedServerDetectionLogs", "general", true,
                    "Log sanitized verification summaries on dedicated servers.");
            enableIntegratedServerDetectionLogs = config.getBoolean("enableIntegratedServerDetectionLogs", "general", false,
                    "Log verification summaries in integrated/singleplayer servers.");
            enableSensitiveDetectionDebug = config.getBoolean("enableSensitiveDetectionDebug", "general", false,
                    "Allow sensitive server-side debug logs with exact internal indicators and hashes.");
            actionMode = parseAction(config.getString("actionMode", "general", "KICK",
                    "Action for server-visible runtime-signature violations once punishmentThreshold is reached: WARN, KICK, or BAN."));
            // Forge clamps integer values into the given min/max, so for example 0 in the file
            // becomes 1 and 5000 becomes 1000.
            punishmentThreshold = config.getInt("punishmentThreshold", "general", 12, 1, 1000,
                    "Total violation level required before applying actionMode.");
            // One point decays every violationDecaySeconds; with the default of 45, a level of 12
            // drops to 0 after about 12 × 45 = 540 seconds without new violations.
            violationDecaySeconds = config.getInt("violationDecaySeconds", "general", 45, 5, 3600,
                    "Seconds between one-point violation decay passes per player.");
            logCooldownSeconds = config.getInt("logCooldownSeconds", "general", 5, 0, 300,
                    "Minimum seconds between logs for the same player/check.");

            clientIntegrityCheck = config.getBoolean("clientIntegrityCheck", "checks", true,
                    "Targeted client integrity checks using only server-visible brand, mod-list, and payload/channel data.");
            // Drop the retired option so the file does not suggest it is still in effect.
            removeObsoleteOption("checks", "confirmedClientIntegrityBan",
                    "clientDetectionAction now governs all client-reported integrity failures");
            enableClientIntegrityScanner = config.getBoolean("enableClientIntegrityScanner", "client", true,
                    "Enable the optional best-effort client-side runtime scanner after Forge initialization. Server-side checks remain authoritative.");
            clientIntegrityHeartbeatEnabled = config.getBoolean("clientIntegrityHeartbeatEnabled", "client", true,
                    "Ask BraleLor clients to send recurring full integrity heartbeat reports for delayed injection detection.");
            requireClientMod = config.getBoolean("requireClientMod", "client", true,
                    "Require remote connecting clients, including LAN guests, to complete the BraleLor handshake. The integrated-server owner remains exempt.");
            clientHandshakeTimeoutSeconds = config.getInt("clientHandshakeTimeoutSeconds", "client", 12, 3, 120,
                    "Seconds for the separate runtime handshake; manifest hashing uses modlist_verification.modlistChallengeTimeoutTicks. New challenges only.");
            clientIntegrityHeartbeatIntervalSeconds = config.getInt("clientIntegrityHeartbeatIntervalSeconds", "client", 900, 60, 86400,
                    "Seconds between recurring full client integrity heartbeat scans. Default is 15 minutes.");
            // The default of 1200 seconds equals one 900-second interval plus 300 seconds of
            // grace.
            clientIntegrityHeartbeatTimeoutSeconds = config.getInt("clientIntegrityHeartbeatTimeoutSeconds", "client", 1200, 120, 86400,
                    "Seconds without a client integrity heartbeat before clientHeartbeatMissingAction is applied. Default allows one missed 15-minute heartbeat plus grace.");
            // Client report failures default to KICK; unrecognized values also fall back to KICK.
            clientDetectionAction = parseClientDetectionAction(config.getString("clientDetectionAction", "client", "KICK",
                    "Action for a missing, malformed, invalid, or threshold-failing client handshake/integrity report: LOG, WARN, KICK, or BAN."));
            clientDetectionThreshold = config.getInt("clientDetectionThreshold", "client", 2, 1, 100,
                    "Minimum corroborated client-side detection score required before clientDetectionAction is applied.");
            clientHeartbeatMissingAction = parseClientDetectionAction(config.getString("clientHeartbeatMissingAction", "client", "KICK",
                    "Action when a remote client misses the recurring integrity heartbeat deadline: LOG, WARN, KICK, or BAN. WARN notifies staff only."));
            clientArtifactDetection = config.getBoolean("clientArtifactDetection", "client", true,
                    "Client scanner checks classloader resources/classes for configured forbidden indicators.");
            clientChannelIndicatorDetection = config.getBoolean("clientChannelIndicatorDetection", "client", true,
                    "Client scanner inspects visible Netty channel pipeline handler names/classes for forbidden runtime indicators.");
            clientRuntimeRegistryDetection = config.getBoolean("clientRuntimeRegistryDetection", "client", true,
                    "Client scanner inspects visible runtime registry structures with multiple corroborating indicators.");
            // Read into a local first so the stored flag can be combined with the
            // detection-logging switch below.
            boolean clientScannerDebugRequested = config.getBoolean("debugClientScanner", "client", false,
                    "Log client scanner diagnostics; also requires enableDebugDetectionLogging.");
            // Scanner debug output stays off unless both switches are on; for example,
            // debugClientScanner=true with enableDebugDetectionLogging=false yields false.
            debugClientScanner = enableDebugDetectionLogging && clientScannerDebugRequested;

            enableModlistVerification = config.getBoolean("enableModlistVerification", "modlist_verification", true,
                    "Enable server-driven Forge loaded-mod verification using nonce-bound BLAKE3 reports.");
            // Defaults to KICK; unrecognized values also fall back to KICK.
            modlistVerificationMode = parseModlistMode(config.getString("modlistVerificationMode", "modlist_verification", "KICK",
                    "Action for manifest, nonce, timeout, required-mod, blacklist, platform/version, source, and approved-hash failures: WARN or KICK. Legacy STRICT is accepted as KICK."));
            allowUnknownClientMods = config.getBoolean("allowUnknownClientMods", "modlist_verification", false,
                    "Allow client jar mods whose modid/hash is not listed in approved_mod_hashes.json.");
            allowKnownModHashUpdates = config.getBoolean("allowKnownModHashUpdates", "modlist_verification", false,
                    "Record changed hashes for already-configured mod identities for explicit administrator review; never trusts them automatically.");
            livePolicyReload = config.getBoolean("livePolicyReload", "modlist_verification", true,
                    "Periodically reload all mod verification policy files after stable external changes.");
            policyReloadIntervalSeconds = config.getInt("policyReloadIntervalSeconds", "modlist_verification", 5, 1, 3600,
                    "Seconds between policy file metadata checks; changes must be stable for two checks.");
            revalidateClientsOnPolicyChange = config.getBoolean("revalidateClientsOnPolicyChange", "modlist_verification", true,
                    "Issue fresh nonce challenges to connected clients after policy activation.");
            // Minimum is 20 ticks.
            modlistChallengeTimeoutTicks = config.getInt("modlistChallengeTimeoutTicks", "modlist_verification", 200, 20, 72000,
                    "Ticks for complete manifest hashing, serialization and upload (200 = 10 seconds at 20 TPS). Captured at issue; reload affects new challenges only.");
            modlistRecheckIntervalMinutes = config.getInt("modlistRecheckIntervalMinutes", "modlist_verification", 15, 0, 1440,
                    "Minutes between fresh nonce modlist rechecks. Set 0 to disable recurring rechecks.");
            requireAntiSkidSelfHash = config.getBoolean("requireAntiSkidSelfHash", "modlist_verification", true,
                    "Require the client to report an approved BraleLor jar/source hash when an approved bralelor hash is configured.");
            approvedModHashesFile = config.getString("approvedModHashesFile", "modlist_verification", "approved_mod_hashes.json",
                    "JSON file in the config directory mapping modid to approved BLAKE3 jar hashes.");
            platformComponentsFile = config.getString("platformComponentsFile", "modlist_verification",
                    "platform_components.json",
                    "Server-maintained JSON mapping recognized Forge/Minecraft platform component IDs to exact accepted versions.");
            requiredModsFile = config.getString("requiredModsFile", "modlist_verification", "required_mods.json",
                    "JSON file in the config directory listing required mod IDs.");
            bannedModsFile = config.getString("bannedModsFile", "modlist_verification", "banned_mods.json",
                    "JSON file in the config directory listing forbidden mod IDs and indicators.");
            managedPathsFile = config.getString("managedPathsFile", "modlist_verification", "managed_paths.json",
                    "Server-authoritative JSON policy for explicitly managed instance-relative files and directories.");
            verificationDiagnostics = config.getBoolean("verificationDiagnostics", "client", false,
                    "Log verification timings and counters without file identities or hashes.");
            verificationHashMiBPerSecond = config.getInt("verificationHashMiBPerSecond", "client", 0, 0, 1024,
                    "Optional background read ceiling in MiB/s; 0 adds no delay. Does not extend server deadlines.");
            // Each message key is read from the verificationMessages category, and the caller's
            // fallback text serves as the default written to the file when the key is missing.
            verificationMessages.load(new VerificationMessages.Reader() {
                @Override
                public String read(String key, String fallback) {
                    return config.get("verificationMessages", key, fallback,
                            "Disconnect wording; & colors, line breaks, maximum 512 characters. No placeholders.").getString();
                }
            });
            // Reached only when every read above completed without throwing.
            lastLoadSuccessful = true;
        } catch (RuntimeException e) {
            // On failure the partially read values are overwritten, which leaves
            // lastLoadSuccessful false.
            logger.error("BraleLor failed to load config; using safe defaults and disabling punishments.", e);
            safeDefaults();
            return;
        } finally {
            // Runs after both normal completion and the catch's return, so defaults added during a
            // failed load are still saved.
            if (config.hasChanged()) config.save();
        }
    }

    /**
     * Loads directly into this instance, so a failed load replaces the live values with
     * safeDefaults(); reloadLiveSafe() avoids that.
     */
    public void reload() { load(); }

    /**
     * Reloads the config into a fresh instance and copies over the runtime-adjustable values.
     * If the new load fails, nothing is applied and the current values stay active.
     */
    public synchronized boolean reloadLiveSafe() {
        // The replacement shares paths and logger and writes any changed defaults back to the same
        // bralelor.cfg during its own load.
        AntiSkidConfig replacement = new AntiSkidConfig(paths, logger);
        replacement.load();
        // A failed replacement load is discarded; since nothing has been copied yet, every current
        // field stays untouched.
        if (!replacement.lastLoadSuccessful) {
            logger.error("BraleLor runtime config reload rejected; previous live values remain active.");
            return false;
        }
        // Captured before the copy so the log line can show the old and new timeout together.
        int oldTimeout = modlistChallengeTimeoutTicks;
        // The whole message object is taken from the replacement, not reloaded into the current
        // one.
        verificationMessages = replacement.verificationMessages;
        verificationDiagnostics = replacement.verificationDiagnostics;
        verificationHashMiBPerSecond = replacement.verificationHashMiBPerSecond;

        globalEnabled = replacement.globalEnabled;
        loggingEnabled = replacement.loggingEnabled;
        fileLoggingEnabled = replacement.fileLoggingEnabled;
        debug = replacement.debug;
        enableDebugNetworkLogging = replacement.enableDebugNetworkLogging;
        enableDebugDetectionLogging = replacement.enableDebugDetectionLogging;
        enableDedicatedServerDetectionLogs = replacement.enableDedicatedServerDetectionLogs;
        enableIntegratedServerDetectionLogs = replacement.enableIntegratedServerDetectionLogs;
        enableSensitiveDetectionDebug = replacement.enableSensitiveDetectionDebug;
        actionMode = replacement.actionMode;
        punishmentThreshold = replacement.punishmentThreshold;
        violationDecaySeconds = replacement.violationDecaySeconds;
        logCooldownSeconds = replacement.logCooldownSeconds;
        clientIntegrityCheck = replacement.clientIntegrityCheck;
        clientIntegrityHeartbeatEnabled = replacement.clientIntegrityHeartbeatEnabled;
        requireClientMod = replacement.requireClientMod;
        clientHandshakeTimeoutSeconds = replacement.clientHandshakeTimeoutSeconds;
        clientIntegrityHeartbeatIntervalSeconds = replacement.clientIntegrityHeartbeatIntervalSeconds;
        clientIntegrityHeartbeatTimeoutSeconds = replacement.clientIntegrityHeartbeatTimeoutSeconds;
        clientDetectionAction = replacement.clientDetectionAction;
        clientHeartbeatMissingAction = replacement.clientHeartbeatMissingAction;
        clientDetectionThreshold = replacement.clientDetectionThreshold;
        enableModlistVerification = replacement.enableModlistVerification;
        modlistVerificationMode = replacement.modlistVerificationMode;
        allowUnknownClientMods = replacement.allowUnknownClientMods;
        allowKnownModHashUpdates = replacement.allowKnownModHashUpdates;
        livePolicyReload = replacement.livePolicyReload;
        policyReloadIntervalSeconds = replacement.policyReloadIntervalSeconds;
        revalidateClientsOnPolicyChange = replacement.revalidateClientsOnPolicyChange;
        modlistChallengeTimeoutTicks = replacement.modlistChallengeTimeoutTicks;
        modlistRecheckIntervalMinutes = replacement.modlistRecheckIntervalMinutes;
        requireAntiSkidSelfHash = replacement.requireAntiSkidSelfHash;
        // Scanner toggles and policy file names are not copied.
        logger.info("BraleLor runtime config reloaded: verificationTimeoutTicks "
                + oldTimeout + " -> " + modlistChallengeTimeoutTicks);
        // Tells the caller that the new values are active.
        return true;
    }

    /**
     * Trims and upper-cases before valueOf, so " ban " yields BAN; unknown text such as "kickk"
     * makes valueOf throw, and any exception, including one from null, yields KICK.
     */
    private ActionMode parseAction(String value) {
        try { return ActionMode.valueOf(value.trim().toUpperCase()); }
        catch (Exception ignored) { return ActionMode.KICK; }
    }

    /**
     * Same rule as parseAction: " warn " yields WARN, "strict" yields STRICT, and anything
     * unmatched yields KICK.
     */
    private ModlistVerificationMode parseModlistMode(String value) {
        try { return ModlistVerificationMode.valueOf(value.trim().toUpperCase()); }
        catch (Exception ignored) { return ModlistVerificationMode.KICK; }
    }

    /**
     * Same rule as parseAction; for example "log" yields LOG and an empty string yields KICK.
     */
    private ClientDetectionAction parseClientDetectionAction(String value) {
        try { return ClientDetectionAction.valueOf(value.trim().toUpperCase()); }
        catch (Exception ignored) { return ClientDetectionAction.KICK; }
    }

    /**
     * Removes the key only if it is present and logs the replacement note once, so on later loads
     * nothing is found and nothing is logged.
     */
    private void removeObsoleteOption(String category, String key, String replacement) {
        if (config.hasKey(category, key)) {
            config.getCategory(category).remove(key);
            logger.info("BraleLor removed obsolete config option " + category + "." + key
                    + "; " + replacement + ".");
        }
    }

    /**
     * Sets globalEnabled and clientIntegrityCheck to false so that no checks act after a failed
     * load; every other value matches its normal default. verificationMessages,
     * verificationDiagnostics and verificationHashMiBPerSecond are not touched here and keep
     * whatever they held before.
     */
    private void safeDefaults() {
        globalEnabled = false; loggingEnabled = true; fileLoggingEnabled = false; debug = false;
        enableDebugNetworkLogging = false; enableDebugDetectionLogging = false;
        enableDedicatedServerDetectionLogs = true; enableIntegratedServerDetectionLogs = false;
        enableSensitiveDetectionDebug = false;
        actionMode = ActionMode.KICK; punishmentThreshold = 12; violationDecaySeconds = 45; logCooldownSeconds = 5;
        clientIntegrityCheck = false; enableClientIntegrityScanner = true; clientIntegrityHeartbeatEnabled = true;
        requireClientMod = true; clientHandshakeTimeoutSeconds = 12;
        clientIntegrityHeartbeatIntervalSeconds = 900; clientIntegrityHeartbeatTimeoutSeconds = 1200;
        clientDetectionAction = ClientDetectionAction.KICK;
        clientHeartbeatMissingAction = ClientDetectionAction.KICK; clientDetectionThreshold = 2;
        clientArtifactDetection = true; clientChannelIndicatorDetection = true;
        clientRuntimeRegistryDetection = true; debugClientScanner = false;
        enableModlistVerification = true; modlistVerificationMode = ModlistVerificationMode.KICK;
        allowUnknownClientMods = false; allowKnownModHashUpdates = false; livePolicyReload = true;
        policyReloadIntervalSeconds = 5; revalidateClientsOnPolicyChange = true;
        modlistChallengeTimeoutTicks = 200; modlistRecheckIntervalMinutes = 15;
        requireAntiSkidSelfHash = true; approvedModHashesFile = "approved_mod_hashes.json";
        platformComponentsFile = "platform_components.json";
        requiredModsFile = "required_mods.json";
        bannedModsFile = "banned_mods.json";
        managedPathsFile = "managed_paths.json";
    }

    public File getConfigDir() { return paths.directory(); }

    /**
     * Delegates to AntiSkidPaths.policy, which keeps only the last path element and throws
     * IllegalArgumentException for an empty or null name.
     */
    public File policyFile(String name) { return paths.policy(name); }
    public AntiSkidPaths getPaths() { return paths; }
}
