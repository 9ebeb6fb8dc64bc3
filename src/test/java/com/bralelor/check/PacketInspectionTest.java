package com.bralelor.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralelor.HostFixture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Packet inspection and violations, /bralelor violations|reset, usage and tab completion, in the host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacketInspectionTest {
    private static final String SUMMARY = "BraleLor verification summary time=";
    private static final String KICKED = "Steve disconnected: \u00a7cBraleLor: your mod list was rejected by this server.";
    private static HostFixture host;

    @BeforeClass
    public static void start() throws Exception {
        host = new HostFixture();
        // logCooldownSeconds=0: the punishment cooldown would otherwise hold back the BAN right after the KICK.
        host.write("config/bralelor/bralelor.cfg", "general {\n    I:punishmentThreshold=20\n    I:violationDecaySeconds=5\n"
                + "    I:logCooldownSeconds=0\n}\nmodlist_verification {\n    B:enableModlistVerification=false\n}\n");
        host.start();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void t1BrandPayloadFlagsViolationsDecayAndOnlyAdminsInspectOrReset() {
        assertTrue(host.run("join Steve").contains("Steve joined the game"));
        String out = host.run("payload Steve MC|Brand fakecreative", "wait 0.2", "bralelor violations Steve");
        assertTrue(out, out.contains(SUMMARY) && out.contains("player=Steve")
                && out.contains("category=client_integrity action=KICK"));
        // brand token (10) + hostile brand (8), under the threshold of 20
        assertTrue(out, out.contains("[console] [BraleLor] Violations for Steve: total=18\n"
                + "[console] [BraleLor]   client_integrity=18\n"));
        assertFalse(out, out.contains("disconnected"));

        out = host.run("wait 5", "bralelor violations Steve");
        assertTrue(out, out.contains("total=17\n[console] [BraleLor]   client_integrity=17\n"));

        out = host.run("chat Steve /bralelor violations Steve", "chat Steve /bralelor reset Steve", "bralelor violations Steve");
        assertTrue(out, out.contains("[chat to Steve] [BraleLor] You do not have permission to inspect player violations."));
        assertTrue(out, out.contains("[chat to Steve] [BraleLor] You do not have permission to reset player violations."));
        assertTrue(out, out.contains("client_integrity=17"));

        out = host.run("bralelor reset Steve", "bralelor violations Steve");
        assertTrue(out, out.contains("[console] [BraleLor] Reset BraleLor violations for Steve.\n"
                + "[console] [BraleLor] Violations for Steve: total=0\n[console] [BraleLor]   none\n"));
    }

    @Test
    public void t2RegisterPayloadFlagsAndThresholdKicksThenBans() throws Exception {
        host.run("join Steve", "bralelor reset Steve");
        String out = host.run("payload Steve REGISTER xenopackethandler", "wait 0.2", "bralelor violations Steve");
        assertTrue(out, out.contains("category=xenobyte_runtime_handler action=KICK"));
        assertTrue(out, out.contains("total=18\n[console] [BraleLor]   client_integrity=10\n"
                + "[console] [BraleLor]   xenobyte_runtime_handler=8\n"));

        out = host.run("payload Steve REGISTER xenopackethandler", "wait 0.2");
        assertTrue(out, out.contains(KICKED));
        assertTrue(out, out.contains("failureReason=runtime_signature_threshold details=") && out.contains("action=KICK"));
        assertFalse(out, out.contains("Banned player"));

        String cfg = "config/bralelor/bralelor.cfg";
        assertTrue(host.read(cfg).contains("S:actionMode=KICK"));
        host.write(cfg, host.read(cfg).replace("S:actionMode=KICK", "S:actionMode=BAN"));
        out = host.run("bralelor reload", "join Steve", "bralelor violations Steve");
        assertTrue(out, out.contains("Runtime config reload succeeded") && out.contains("Steve joined the game"));
        // the kick reset the points; the channel flag of the same payload came after it
        assertTrue(out, out.contains("[BraleLor]   xenobyte_runtime_handler=") && !out.contains("client_integrity="));
        out = host.run("payload Steve MC|Brand fakecreative", "wait 0.2", "join Steve");
        assertTrue(out, out.contains("[console] Banned player Steve") && out.contains("action=BAN")
                && out.contains("Steve disconnected: You are banned from this server."));
        assertTrue(out, out.contains("Steve was refused: You are banned from this server."));
        assertFalse(out, out.contains("Steve joined the game"));
    }

    @Test
    public void t3UsageOnWrongInputAndTabCompletion() {
        String out = host.run("join Alex", "bralelor hashupdate accept x", "tab bralelor v", "tab bralelor violations ");
        assertTrue(out, out.contains("[console] [BraleLor] /bralelor <status|debugstate|reload|hashupdates|hashupdate <accept|reject> "
                + "<policy-key> <candidate-hash>|violations <player>|reset <player>>"));
        assertTrue(out, out.contains("[tab] violations\n[tab] Alex\n"));
    }
}
