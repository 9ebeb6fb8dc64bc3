/*
 * Drives one shared HostFixture through a fixed sequence of modlist checks, and relies on
 * NAME_ASCENDING so that each test starts from the state the previous one left. Setup writes a
 * config with a one-second policy reload interval and known-hash updates switched on, then creates
 * alpha, beta and EXTRA filler jars. exported() polls the client's export file for its
 * approved-hash JSON. Test b copies that JSON into approved_mod_hashes.json, test c changes
 * alpha's hash and works through the pending-update commands, test d breaks and then repairs
 * banned_mods.json, and test e switches verification off and on in the config. The generation
 * numbers asserted later (2, 3, 4) hold only if every earlier step has run.
 */
package com.bralelor.check.modlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelor.HostFixture;
import com.bralelor.shared.modlist.Blake3Hash;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Modlist verification, policy and config reload, hash updates and the client's export through the stand-in host, in order: export, unknown kick, approval, hash update, broken policy, verification switched on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModlistVerificationTest {
    /**
     * With alpha and beta this makes 402 jars, the key count test a expects in the export and the
     * approved-mod count test b expects in the reload message.
     */
    private static final int EXTRA = 400; // 400 hashes alone exceed one 24,000-byte frame
    /**
     * Path relative to the host directory; test b writes this file's leading JSON object to the
     * server's approved list.
     */
    private static final String EXPORT = "config/bralelor/client-mod-hashes.txt";
    /**
     * Created once in start() and shared by every test; stopped after the last one.
     */
    private static HostFixture host;

    @BeforeClass
    public static void start() throws Exception {
        // The config is written before host.start() so the first load already has the one-second
        // reload interval and the kick messages that tests b and c match.
        host = new HostFixture();
        host.write("config/bralelor/bralelor.cfg", "modlist_verification {\n    I:policyReloadIntervalSeconds=1\n"
                + "    B:allowKnownModHashUpdates=true\n}\nverificationMessages {\n    S:unknown_mod=Unknown mod here\n"
                + "    S:hash_mismatch=Changed mod\n}\n");
        // The first argument is the jar's file name under mods/, which hash() reads back as
        // mods/<name>.jar.
        host.jar("alpha", "alpha", "a.txt");
        host.jar("beta", "beta", "b.txt");
        for (int i = 0; i < EXTRA; i++) host.jar("m" + i, "m" + i);
        // Starting after all jars exist lets the client's first scan see all 402 of them.
        host.start();
    }

    @AfterClass
    public static void stop() { host.stop(); }

    /** The export's approved-hash JSON, once the file is whole: the client rewrites it in place after each local scan. */
    private static JsonObject exported() throws Exception {
        // Up to 240 tries with 0.25 s of game time between them, about 60 s in all. The text is
        // used only once a "# Server-ready" marker is present and the JSON after it parses.
        for (int i = 0; i < 240; i++) {
            // A missing file counts as empty text, so ready is -1 and the loop just waits.
            String text = host.file(EXPORT).exists() ? host.read(EXPORT) : "";
            int ready = text.indexOf("# Server-ready");
            try {
                // A RuntimeException from either parse means the file is still being rewritten; it
                // is caught and the loop tries again.
                if (ready >= 0 && new JsonParser().parse(text.substring(text.indexOf("\n{", ready))).isJsonObject()) {
                    // The slice runs from the first "\n{" in the file to just past the first
                    // "\n}", so only the leading approved-hash object is parsed.
                    return new JsonParser().parse(text.substring(text.indexOf("\n{"), text.indexOf("\n}\n") + 2)).getAsJsonObject();
                }
            } catch (RuntimeException partial) {
                // the managed-paths JSON at the end is not all written yet
            }
            host.run("wait 0.25");
        }
        // fail() throws, so the return below is never reached.
        fail("no whole " + EXPORT);
        return null;
    }

    /**
     * Reads the jar as it is on disk now, so after test c rewrites alpha it yields the changed
     * hash.
     */
    private static String hash(String jar) throws Exception { return Blake3Hash.file(host.file("mods/" + jar + ".jar")); }

    /**
     * Each key maps to a one-element array holding that jar's Blake3 hex.
     */
    @Test
    public void a_exportHoldsEachJarsBlake3() throws Exception {
        JsonObject json = exported();
        assertEquals("[\"" + hash("alpha") + "\"]", json.get("alpha").toString());
        assertEquals("[\"" + hash("beta") + "\"]", json.get("beta").toString());
        assertEquals(EXTRA + 2, json.entrySet().size());
    }

    @Test
    public void b_unknownModsKickThenApprovedHashesAcceptThroughFrames() throws Exception {
        // await appends output up to the disconnect line, so the kick text and the integrity
        // record are both in log.
        String log = host.run("join Steve") + host.await("Steve disconnected:", 20);
        assertTrue(log, log.contains("Steve disconnected: Unknown mod here"));
        // No approved list exists yet, so the join must fail as INVALID with UNKNOWN_MOD.
        assertTrue(log, log.contains("integrityState=INVALID") && log.contains("failureReason=UNKNOWN_MOD"));

        // Approves exactly what the client exported. No reload command is issued; the periodic
        // poll must pick up the file.
        host.write("config/bralelor/approved_mod_hashes.json", exported().toString());
        // The trailing comma keeps a value such as policyGeneration=10 from matching.
        assertTrue(host.run("wait 0.9", "bralelor status").contains("policyGeneration=1,")); // one poll at most so far
        // The reload message must count EXTRA + 2 = 402 approved mods.
        host.await("Policy generation 2 active: " + (EXTRA + 2) + " approved mods", 10);
        assertTrue(host.run("bralelor status").contains("policyGeneration=2,"));

        log = host.run("join Steve") + host.await("failureReason=none", 20);
        assertTrue(log, log.contains("integrityState=VALID") && log.contains("policyGeneration=2"));
        Matcher entries = Pattern.compile("entries=(\\d+)").matcher(log);
        // Each entry counts as 64 bytes here, so 402 entries give 25728 > 24000, proving the
        // manifest had to span more than one frame.
        assertTrue(log, entries.find() && Integer.parseInt(entries.group(1)) * 64 > 24000);
        assertTrue(host.run("hud").contains("\"BraleLor: verification accepted\""));
    }

    @Test
    public void c_changedKnownJarIsACandidateUntilAccepted() throws Exception {
        // Adding changed.txt gives alpha a new hash under the same file name and mod id, so the
        // server reports a mismatch rather than an unknown mod.
        host.jar("alpha", "alpha", "a.txt", "changed.txt");
        String changed = hash("alpha");
        // Steve is still connected from test b, so he must leave before the rejoin can report the
        // changed jar.
        String log = host.run("leave Steve", "wait 0.2", "join Steve") + host.await("Steve disconnected:", 20);
        assertTrue(log, log.contains("Steve disconnected: Changed mod") && log.contains("failureReason=HASH_MISMATCH"));
        log = host.run("bralelor hashupdates");
        // The one join above is the single observation recorded for the candidate.
        assertTrue(log, log.contains("] alpha modId=alpha version=1.0 file=alpha.jar")
                && log.contains("candidate=" + changed + " observations=1"));
        // Rejecting drops the candidate, so the immediate accept that follows has nothing to
        // accept and the policy stays as it was.
        assertTrue(host.run("bralelor hashupdate reject alpha " + changed).contains("] Rejected pending hash candidate for alpha."));
        assertTrue(host.run("bralelor hashupdate accept alpha " + changed).contains("] Hash update failed; the existing policy"));
        // A fresh join records the candidate again, so the next accept can succeed.
        host.run("join Steve");
        host.await("Steve disconnected: Changed mod", 20);
        // Acceptance persists the new hash and activates generation 3, which the next join must
        // report.
        assertTrue(host.run("bralelor hashupdate accept alpha " + changed)
                .contains("] Persisted and activated approved hash replacement for alpha."));
        assertTrue(host.read("config/bralelor/approved_mod_hashes.json").contains(changed));
        log = host.run("wait 0.2", "join Steve") + host.await("failureReason=none", 20);
        assertTrue(log, log.contains("integrityState=VALID") && log.contains("policyGeneration=3"));
        assertTrue(host.run("bralelor hashupdates").contains("No pending known-mod hash updates."));
    }

    @Test
    public void d_brokenPolicyFileKeepsTheGeneration() throws Exception {
        // A truncated JSON array makes the automatic reload fail while generation 3 from test c
        // stays active.
        host.write("config/bralelor/banned_mods.json", "[\"x\",");
        String log = host.await("Automatic policy reload failed; generation 3 remains active", 10);
        assertTrue(log, log.contains("[ERROR] [bralelor]") && log.contains("banned_mods.json: "));
        assertTrue(host.run("bralelor status").contains("policyGeneration=3,"));
        // An explicit reload must fail the same way and keep the same generation.
        log = host.run("bralelor reload");
        assertTrue(log, log.contains("] Policy reload failed; the previous generation remains active: banned_mods.json: "));
        assertTrue(host.run("bralelor status").contains("policyGeneration=3,"));

        host.write("config/bralelor/banned_mods.json", "[]"); // the repaired file: connected Steve is challenged again
        // The repaired file activates generation 4, and Steve's record must show it with no
        // failure reason, although he never rejoined.
        log = host.await("policyGeneration=4 action=KICK failureReason=none", 10);
        assertTrue(log, log.contains("player=Steve") && log.contains("Policy generation 4 active"));
    }

    @Test
    public void e_verificationSwitchedOnChallengesEachConnectedClient() throws Exception {
        // cfg keeps requireClientMod false. Only the write below also turns verification off, so
        // writing cfg back later turns verification on again. Each replace acts only if the file
        // holds that exact line.
        String cfg = host.read("config/bralelor/bralelor.cfg").replace("B:requireClientMod=true", "B:requireClientMod=false");
        host.write("config/bralelor/bralelor.cfg", cfg.replace("B:enableModlistVerification=true", "B:enableModlistVerification=false"));
        host.run("wait 0.1");
        host.await("BraleLor runtime config reloaded", 10);
        // With verification off, neither the rejoining Steve nor Alex, who joins with the vanilla
        // option, may be challenged within a second.
        String log = host.run("leave Steve", "join Steve", "join Alex vanilla", "wait 1");
        assertFalse(log, log.contains("AWAITING_RESPONSE"));

        // Restoring cfg switches verification back on while both players remain connected.
        host.write("config/bralelor/bralelor.cfg", cfg);
        host.run("wait 0.1");
        host.await("BraleLor runtime config reloaded", 10);
        assertTrue(host.await("player=Steve", 5).contains("integrityState=AWAITING_RESPONSE"));
        assertTrue(host.await("player=Alex", 5).contains("integrityState=AWAITING_RESPONSE"));
    }
}
