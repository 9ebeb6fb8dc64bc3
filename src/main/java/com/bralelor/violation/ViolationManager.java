/*
 * Keeps a violation record for each player, keyed by profile UUID, and logs and punishes when that
 * player's count reaches the configured threshold. `flag` adds points, then may log (throttled per
 * check by a cooldown) and punish, while `tick` decays the records of the players passed in. Every
 * public method is synchronized on the manager, so the map, the records and the shared date
 * formatter are only used under that one lock. Log lines go to the Log4j logger and, when enabled,
 * to `logs/bralelor.log`.
 */
package com.bralelor.violation;

import com.bralelor.config.AntiSkidConfig;
import com.bralelor.shared.platform.VerificationFailure;
import com.bralelor.util.ServerLogPolicy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.FMLCommonHandler;

import org.apache.logging.log4j.Logger;

public class ViolationManager {
    private final AntiSkidConfig config;
    private final Logger logger;
    /**
     * Entries are created lazily by `getOrCreate` and never removed here, so `trackedPlayers`
     * counts every player seen since construction.
     */
    private final Map<UUID, PlayerViolations> violations = new HashMap<UUID, PlayerViolations>();
    /**
     * `SimpleDateFormat` is not thread-safe; it is only used from synchronized methods or from
     * private helpers called by `flag`.
     */
    private final SimpleDateFormat logDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ViolationManager(AntiSkidConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    public synchronized void flag(EntityPlayerMP player, String checkName, int amount, String reason) {
        // Missing players or profiles, and a disabled global switch, make the call a no-op before
        // any record is created.
        if (player == null || player.func_146103_bH() == null || !config.globalEnabled) return;
        UUID uuid = player.func_146103_bH().getId();
        if (uuid == null) return;
        long now = System.currentTimeMillis();
        PlayerViolations record = getOrCreate(player);
        // The value returned by `add` is what gets compared against the punishment threshold
        // below.
        int violationCount = record.add(checkName, amount);
        if (config.loggingEnabled && ServerLogPolicy.canLogDetection(config)
                && record.shouldLog(checkName, now, config.logCooldownSeconds)) {
            String line = "BraleLor verification summary time=" + logDate.format(new Date(now))
                    + " player=" + player.func_70005_c_() + " uuid=" + uuid
                    + " category=" + checkName + " action=" + config.actionMode;
            logger.warn(line);
            appendFile(line);
        }
        // With a threshold of 10, the flag that brings the count to 10 punishes, provided
        // `shouldPunish` allows it under the same cooldown used for logging.
        if (violationCount >= config.punishmentThreshold && record.shouldPunish(now, config.logCooldownSeconds)) {
            punish(player, violationCount, checkName, reason);
            // In WARN mode violations keep accumulating; other modes start over after punishing.
            if (config.actionMode != AntiSkidConfig.ActionMode.WARN) {
                record.reset();
            }
        }
    }

    public synchronized void tick(Collection<EntityPlayerMP> players) {
        long now = System.currentTimeMillis();
        // Only the players passed in decay, and a record is created for any of them not yet
        // tracked.
        for (EntityPlayerMP player : players) getOrCreate(player).decay(now, config.violationDecaySeconds);
    }

    public synchronized PlayerViolations get(EntityPlayerMP player) { return getOrCreate(player); }

    /**
     * Unlike the player overload, this does not create a record and returns null for an unknown
     * UUID.
     */
    public synchronized PlayerViolations get(UUID uuid) { return violations.get(uuid); }

    public synchronized void reset(EntityPlayerMP player) { getOrCreate(player).reset(); }

    public synchronized int trackedPlayers() { return violations.size(); }

    private PlayerViolations getOrCreate(EntityPlayerMP player) {
        // Assumes a non-null player and profile; callers other than `flag` do not check for these.
        UUID uuid = player.func_146103_bH().getId();
        PlayerViolations record = violations.get(uuid);
        if (record == null) {
            record = new PlayerViolations(uuid, player.func_70005_c_());
            violations.put(uuid, record);
        }
        return record;
    }

    private void punish(final EntityPlayerMP player, int count, String checkName, String reason) {
        // Every action mode uses the same rejection message.
        final String message = config.verificationMessages.message(VerificationFailure.VERIFICATION_REJECTED);
        // WARN only logs, and only when the log policy allows it; the player is neither kicked nor
        // banned.
        if (config.actionMode == AntiSkidConfig.ActionMode.WARN) {
            if (ServerLogPolicy.canLogDetection(config)) {
                logger.warn("BraleLor verification summary time=" + logDate.format(new Date()) + " player=" + player.func_70005_c_()
                        + " uuid=" + player.func_146103_bH().getId() + " category=" + checkName
                        + " failureReason=runtime_signature_threshold details=" + reason + " action=WARN");
            }
            return;
        }
        if (config.actionMode == AntiSkidConfig.ActionMode.BAN) {
            final MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            if (server != null) {
                // The ban is run as a server command built from the player name and the message;
                // execution then falls through to the kick below.
                server.func_71187_D().func_71556_a(server, "ban " + player.func_70005_c_() + " " + message);
            }
        }
        // The kick and the log line that follows run for BAN and every other non-WARN mode, and
        // this log line ignores `ServerLogPolicy`.
        player.field_71135_a.func_194028_b(new TextComponentString(message));
        logger.warn("BraleLor verification summary time=" + logDate.format(new Date()) + " player=" + player.func_70005_c_()
                + " uuid=" + player.func_146103_bH().getId() + " category=" + checkName
                + " failureReason=runtime_signature_threshold details=" + reason + " action=" + config.actionMode);
    }

    private void appendFile(String line) {
        if (!config.fileLoggingEnabled) return;
        FileWriter writer = null;
        try {
            File logsDir = new File("logs");
            if (!logsDir.exists()) logsDir.mkdirs();
            // The file is opened in append mode, relative to the working directory, and is
            // reopened and closed for each line.
            writer = new FileWriter(new File(logsDir, "bralelor.log"), true);
            writer.write(logDate.format(new Date()) + " " + line + System.getProperty("line.separator"));
        } catch (IOException ex) {
            // Write failures are logged and swallowed, so `flag` carries on to the punishment
            // check.
            logger.warn("Unable to append BraleLor file log", ex);
        } finally {
            if (writer != null) try { writer.close(); } catch (IOException ignored) {}
        }
    }
}
