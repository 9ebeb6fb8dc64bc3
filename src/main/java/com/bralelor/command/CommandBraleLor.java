/*
 * Implements the /bralelor server command, which sends each subcommand to the shared CheckManager
 * or ViolationManager passed in at construction and reports results to the sender as prefixed chat
 * lines. The framework calls the execute method with the raw argument array, where the first word
 * picks the subcommand. The completion method suggests matching words by argument position. Every
 * subcommand except status and debugstate checks for permission level 3 before it touches any
 * state.
 */
package com.bralelor.command;

import com.bralelor.check.CheckManager;
import com.bralelor.check.modlist.HashCandidates;
import com.bralelor.check.modlist.PolicyStore;
import com.bralelor.config.AntiSkidConfig;
import com.bralelor.violation.PlayerViolations;
import com.bralelor.violation.ViolationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.FMLCommonHandler;

public class CommandBraleLor extends CommandBase {

    private final AntiSkidConfig config;
    private final ViolationManager violations;
    private final CheckManager checks;

    public CommandBraleLor(AntiSkidConfig config, ViolationManager violations, CheckManager checks) {
        this.config = config;
        this.violations = violations;
        this.checks = checks;
    }

    @Override
    public String func_71517_b() {
        return "bralelor";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/bralelor <status|debugstate|reload|hashupdates|hashupdate <accept|reject> <policy-key> <candidate-hash>|violations <player>|reset <player>>";
    }

    /**
     * A level of 0 lets any sender start the command, so status and debugstate stay open and each
     * privileged branch must check level 3 itself.
     */
    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // An empty argument array falls through to status, so a bare /bralelor reports status
        // instead of the usage text.
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
            send(sender, "BraleLor " + checks.statusLine());
            return;
        }
        if ("debugstate".equalsIgnoreCase(args[0])) {
            send(sender, "Debug state: " + checks.debugStateLine());
            return;
        }
        if ("reload".equalsIgnoreCase(args[0])) {
            if (!sender.func_70003_b(3, func_71517_b())) {
                send(sender, "You do not have permission to reload BraleLor.");
                return;
            }
            // Both reloads share one try, so an exception from the runtime config reload skips the
            // policy reload and is reported with the policy-failure message.
            try {
                // A false result does not stop the policy reload; it only changes the wording of
                // the first reply.
                final boolean configReloaded = checks.reloadRuntimeConfig();
                final PolicyStore.ReloadResult result = checks.reloadModlistRules();
                send(sender, "Runtime config reload "
                        + (configReloaded ? "succeeded" : "failed; previous values retained")
                        + "; policy reloaded successfully.");
                // The summary comes from the policy reload result and is sent as a separate line
                // after the combined status line.
                send(sender, result.summary());
            } catch (Exception exception) {
                send(sender, "Policy reload failed; the previous generation remains active: "
                        + exception.getMessage());
            }
            return;
        }
        if ("hashupdates".equalsIgnoreCase(args[0])) {
            if (!admin(sender, "inspect pending hash updates")) return;
            List<HashCandidates.Candidate> pending = checks.hashUpdates();
            if (pending.isEmpty()) {
                send(sender, "No pending known-mod hash updates.");
                return;
            }
            // Each candidate produces two lines: its identity, then the configured and candidate
            // hashes with counts.
            for (HashCandidates.Candidate candidate : pending) {
                send(sender, candidate.policyKey + " modId=" + candidate.modId
                        + " version=" + candidate.version + " file=" + candidate.fileName);
                send(sender, "  configured=" + candidate.configuredHash
                        + " candidate=" + candidate.candidateHash
                        + " observations=" + candidate.observations()
                        + " conflicting=" + checks.hashUpdateConflicts(candidate.policyKey));
            }
            send(sender, "Accept with /bralelor hashupdate accept <policy-key> <candidate-hash>");
            return;
        }
        if ("hashupdate".equalsIgnoreCase(args[0])) {
            if (!admin(sender, "approve or reject hash updates")) return;
            // Exactly four words are required, for example "hashupdate accept somekey abc123";
            // three or five words, or an action other than accept or reject, only echo the usage
            // text.
            if (args.length != 4 || (!"accept".equalsIgnoreCase(args[1])
                    && !"reject".equalsIgnoreCase(args[1]))) {
                send(sender, func_71518_a(sender));
                return;
            }
            try {
                if ("accept".equalsIgnoreCase(args[1])) {
                    // The sender's name is passed along with the key and hash, and the reply names
                    // the rule id that acceptHashUpdate returns rather than the key typed.
                    final String ruleId = checks.acceptHashUpdate(
                            args[2], args[3], sender.func_70005_c_());
                    send(sender, "Persisted and activated approved hash replacement for " + ruleId + ".");
                } else {
                    checks.rejectHashUpdate(args[2], args[3], sender.func_70005_c_());
                    send(sender, "Rejected pending hash candidate for " + args[2] + ".");
                }
            } catch (Exception exception) {
                send(sender, "Hash update failed; the existing policy remains active: "
                        + exception.getMessage());
            }
            return;
        }
        if ("violations".equalsIgnoreCase(args[0])) {
            if (!sender.func_70003_b(3, func_71517_b())) {
                send(sender, "You do not have permission to inspect player violations.");
                return;
            }
            // A missing or unknown player name throws out of the execute method, and the framework
            // reports the not-found error.
            EntityPlayerMP target = requirePlayer(sender, args);
            PlayerViolations entry = violations.get(target);
            send(sender, "Violations for " + target.func_70005_c_() + ": total=" + entry.getTotal());
            if (entry.getByCheck().isEmpty()) {
                send(sender, "  none");
            } else {
                // Prints one line per check with its count under the total, or "none" when the
                // per-check map is empty.
                for (Map.Entry<String, Integer> check : entry.getByCheck().entrySet()) {
                    send(sender, "  " + check.getKey() + "=" + check.getValue());
                }
            }
            return;
        }
        if ("reset".equalsIgnoreCase(args[0])) {
            if (!sender.func_70003_b(3, func_71517_b())) {
                send(sender, "You do not have permission to reset player violations.");
                return;
            }
            EntityPlayerMP target = requirePlayer(sender, args);
            violations.reset(target);
            send(sender, "Reset BraleLor violations for " + target.func_70005_c_() + ".");
            return;
        }
        // Any unrecognised first word ends here with the usage text.
        send(sender, func_71518_a(sender));
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos pos) {
        // The suggestions depend on how many words have been typed: the first word gets the
        // subcommand names.
        if (args.length == 1) {
            return CommandBase.func_71530_a(args,
                    new String[] {"status", "debugstate", "reload", "hashupdates", "hashupdate",
                            "violations", "reset"});
        }
        // The second word of hashupdate completes to accept or reject; key and hash get no
        // suggestions.
        if (args.length == 2 && "hashupdate".equalsIgnoreCase(args[0])) {
            return CommandBase.func_71530_a(args, new String[] {"accept", "reject"});
        }
        // The second word of violations or reset completes to the names of online players.
        if (args.length == 2 && ("violations".equalsIgnoreCase(args[0]) || "reset".equalsIgnoreCase(args[0]))) {
            return CommandBase.func_71530_a(args,
                    FMLCommonHandler.instance().getMinecraftServerInstance().func_71213_z());
        }
        return new ArrayList<String>();
    }

    /**
     * Reads the player name from the second argument and resolves it through the server instance,
     * not the server passed to the execute method.
     */
    private EntityPlayerMP requirePlayer(ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new PlayerNotFoundException("commands.generic.player.notFound");
        }
        return CommandBase.func_184888_a(FMLCommonHandler.instance().getMinecraftServerInstance(),
                sender, args[1]);
    }

    /**
     * Adds the "[BraleLor] " prefix to every reply so all output from this command is tagged the
     * same way.
     */
    private void send(ICommandSender sender, String message) {
        sender.func_145747_a(new TextComponentString("[BraleLor] " + message));
    }

    /**
     * Checks the same level 3 permission as the inline checks; on denial it sends the reason,
     * built from the action text, and returns false so the caller can return at once.
     */
    private boolean admin(ICommandSender sender, String action) {
        if (sender.func_70003_b(3, func_71517_b())) return true;
        send(sender, "You do not have permission to " + action + ".");
        return false;
    }
}
