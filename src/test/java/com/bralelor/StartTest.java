package com.bralelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start (files, legacy migration, status) and the live bralelor.cfg reload. */
public class StartTest {
    static HostFixture host;
    static final String LEGACY = "{\"examplemod\": [\"" + new String(new char[64]).replace('\0', 'a') + "\"]}";

    @BeforeClass
    public static void start() throws Exception {
        host = new HostFixture();
        host.write("config/approved_mod_hashes.json", LEGACY);
        host.start();
    }

    @AfterClass
    public static void stop() { host.stop(); }

    @Test
    public void startCreatesFilesMigratesLegacyAndAnswersStatus() throws Exception {
        for (String name : new String[] {"bralelor.cfg", "approved_mod_hashes.json", "platform_components.json",
                "required_mods.json", "banned_mods.json", "managed_paths.json", "HOW_TO_USE.txt"}) {
            assertTrue(name, host.file("config/bralelor/" + name).isFile());
        }
        assertEquals(LEGACY, host.read("config/bralelor/approved_mod_hashes.json"));
        assertFalse(host.file("config/approved_mod_hashes.json").exists());
        assertTrue(host.output().contains("[BraleLor] Migrated legacy "));
        assertTrue(host.output().contains("Policy generation 1 active: 1 approved mods"));
        assertTrue(host.read("config/bralelor/platform_components.json").contains("14.23.5.2847"));
        assertTrue(host.read("config/bralelor/HOW_TO_USE.txt").startsWith("BRALELOR ADMINISTRATOR GUIDE"));
        assertTrue(host.run("bralelor status").contains("[console] [BraleLor] BraleLor enabled=true, "));
    }

    @Test
    public void editedConfigAppliesAfterStablePollsAndBrokenOneIsRejected() throws Exception {
        String cfg = host.read("config/bralelor/bralelor.cfg");
        host.write("config/bralelor/bralelor.cfg",
                cfg.replace("I:modlistChallengeTimeoutTicks=200", "I:modlistChallengeTimeoutTicks=400"));
        host.await("BraleLor runtime config reloaded: verificationTimeoutTicks 200 -> 400", 10);
        assertTrue(host.run("bralelor status").contains("timeoutTicks=400"));

        host.write("config/bralelor/bralelor.cfg", "general {\n    B:globalEnabled=false\n");
        host.await("runtime config reload rejected", 10);
        String status = host.run("bralelor status");
        assertTrue(status, status.contains("enabled=true") && status.contains("timeoutTicks=400"));
        assertEquals("general {\n    B:globalEnabled=false\n", host.read("config/bralelor/bralelor.cfg"));
    }
}
