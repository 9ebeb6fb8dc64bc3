package com.bralelor.check.modlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelor.shared.modlist.ModlistReport;
import com.bralelor.shared.platform.IntegrityLog;
import com.bralelor.shared.platform.PolicySettings;
import com.bralelor.shared.platform.VerificationFailure;
import com.bralelor.shared.platform.VerificationMessages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModlistPolicyEvaluatorTest {
    private static final String H1 = repeat('1'), H2 = repeat('2');
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<String> candidates = new ArrayList<String>();

    private static String repeat(char c) { char[] a = new char[64]; Arrays.fill(a, c); return new String(a); }

    private PolicyStore store(final File dir) {
        return new PolicyStore(new PolicySettings() {
            public File policyFile(String name) { return new File(dir, name); }
            public String approvedFile() { return "approved.json"; }
            public String platformFile() { return "platform.json"; }
            public String requiredFile() { return "required.json"; }
            public String bannedFile() { return "banned.json"; }
            public String managedFile() { return "managed.json"; }
            public boolean liveReload() { return true; }
            public int reloadSeconds() { return 1; }
            public Map<String, Set<String>> platformDefaults() {
                Map<String, Set<String>> out = new LinkedHashMap<String, Set<String>>();
                out.put("forge", Collections.singleton("14.23.5.2847"));
                return out;
            }
        }, new IntegrityLog() {
            public void info(String text) {}
            public void warn(String text) {}
            public void error(String text, Throwable failure) {}
        });
    }

    private static void write(File dir, String name, String json) throws Exception {
        Files.write(new File(dir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A snapshot from the given approved, required, banned and managed files. */
    private PolicySnapshot policy(String approved, String required, String banned, String managed) throws Exception {
        File dir = temp.newFolder();
        write(dir, "approved.json", approved);
        write(dir, "required.json", required);
        write(dir, "banned.json", banned);
        write(dir, "managed.json", managed);
        return store(dir).current();
    }

    private static ModlistReport report(ModlistReport.Entry... entries) {
        ModlistReport report = new ModlistReport(1L);
        report.entries.addAll(Arrays.asList(entries));
        return report;
    }

    private static ModlistReport.Entry jar(String id, String hash) { return new ModlistReport.Entry(id, "1.0", "jar", id + ".jar", hash); }

    private List<String> reasons(boolean unknown, boolean updates, boolean self, ModlistReport report, PolicySnapshot policy) {
        ModlistPolicyEvaluator evaluator = new ModlistPolicyEvaluator(new ModlistPolicyEvaluator.Options(unknown, updates, self,
            "bralelor", new HashSet<String>(Arrays.asList("mcp", "fml", "forge"))), new ModlistPolicyEvaluator.Observer() {
                public void candidate(String key, Set<String> configured, String hash, String modId, String version,
                        String fileName, UUID player) { candidates.add(key + "=" + hash); }
                public void entry(ModlistReport.Entry entry, ModlistPolicyEvaluator.SourcePolicy policy, boolean valid) {}
            });
        List<String> out = new ArrayList<String>();
        for (ModlistPolicyEvaluator.Problem problem : evaluator.verify(report, UUID.randomUUID(), policy)) out.add(problem.reason);
        return out;
    }

    @Test public void unknownModFailsUnlessAllowed() throws Exception {
        PolicySnapshot policy = policy("{\"jei\": [\"" + H1 + "\"]}", "[]", "[]", "{}");
        assertEquals(Arrays.asList("unknown_mod"), reasons(false, false, true, report(jar("JEI", H1), jar("other", H2)), policy));
        assertEquals(Collections.emptyList(), reasons(true, false, true, report(jar("JEI", H1), jar("other", H2)), policy));
        assertEquals(Arrays.asList("unhashable_source"),
            reasons(true, false, true, report(new ModlistReport.Entry("odd", "1", "unhashable", "odd", "")), policy));
    }

    @Test public void hashMismatchIsOnlyACandidateWithUpdates() throws Exception {
        PolicySnapshot policy = policy("{\"jei\": [\"" + H1 + "\"]}", "[]", "[]", "{}");
        assertEquals(Arrays.asList("hash_mismatch"), reasons(true, false, true, report(jar("jei", H2)), policy));
        assertTrue(candidates.isEmpty());
        assertEquals(Arrays.asList("hash_mismatch"), reasons(false, true, true, report(jar("jei", H2)), policy));
        assertEquals(Arrays.asList("jei=" + H2), candidates);
    }

    @Test public void requiredAndBanned() throws Exception {
        PolicySnapshot policy = policy("{\"jei\": [\"" + H1 + "\"]}", "[\"JEI\"]", "[\"xray\"]", "{}");
        assertEquals(Arrays.asList("missing_required_mod"), reasons(true, false, true, report(), policy));
        assertEquals(Arrays.asList("banned_mod"), reasons(true, false, true, report(jar("jei", H1), jar("XRay", H2)), policy));
    }

    @Test public void platformVersionAndRuntime() throws Exception {
        PolicySnapshot policy = policy("{}", "[]", "[]", "{}");
        ModlistReport.Entry game = new ModlistReport.Entry("minecraft", "1.12.2", "runtime", "", "");
        ModlistReport.Entry good = new ModlistReport.Entry("forge", "14.23.5.2847", "platform", "", "");
        ModlistReport.Entry bad = new ModlistReport.Entry("forge", "14.23.5.2846", "platform", "", "");
        ModlistReport.Entry fml = new ModlistReport.Entry("FML", "8.0.99.99", "platform", "", "");
        assertEquals(Collections.emptyList(), reasons(false, false, true, report(game, good), policy));
        assertEquals(Arrays.asList("platform_version", "platform_version"), reasons(false, false, true, report(bad, fml), policy));
    }

    @Test public void managedPaths() throws Exception {
        PolicySnapshot policy = policy("{}", "[]", "[]",
            "{\"Opts\": {\"path\": \"options.txt\", \"type\": \"file\", \"expectedHash\": \"" + H1 + "\"}}");
        ModlistReport report = report();
        assertEquals(Arrays.asList("managed_path_missing"), reasons(false, true, true, report, policy));
        report.managedPaths.add(new ModlistReport.ManagedPathEntry("Opts", "options.txt", "file", H1, 1, 5, ""));
        assertEquals(Collections.emptyList(), reasons(false, true, true, report, policy));
        report.managedPaths.set(0, new ModlistReport.ManagedPathEntry("Opts", "options.txt", "file", H2, 1, 5, ""));
        assertEquals(Arrays.asList("managed_path_mismatch"), reasons(false, true, true, report, policy));
        assertEquals(Arrays.asList("managed:opts=" + H2), candidates);
        report.managedPaths.set(0, new ModlistReport.ManagedPathEntry("Opts", "options.txt", "file", "", 0, 0, "missing"));
        assertEquals(Arrays.asList("managed_path_missing"), reasons(false, true, true, report, policy));
    }

    @Test public void selfHashOnlyWhenRequiredAndApproved() throws Exception {
        ModlistReport.Entry self = new ModlistReport.Entry("bralelor", "1.0.6.1", "directory", "classes", H2);
        assertEquals(Collections.emptyList(), reasons(false, false, true, report(self), policy("{}", "[]", "[]", "{}")));
        PolicySnapshot approved = policy("{\"bralelor\": [\"" + H1 + "\"]}", "[]", "[]", "{}");
        assertEquals(Arrays.asList("self_hash_mismatch"), reasons(false, false, true, report(self), approved));
        assertEquals(Collections.emptyList(), reasons(false, false, false, report(self), approved));
    }

    @Test public void storeReloadsAfterTwoStablePollsAndKeepsGenerationOnBrokenJson() throws Exception {
        File dir = temp.newFolder();
        PolicyStore store = store(dir);
        assertEquals(1L, store.current().generation);
        assertTrue(new String(Files.readAllBytes(new File(dir, "platform.json").toPath()), "UTF-8").contains("14.23.5.2847"));
        assertNull(store.poll(1000));
        write(dir, "required.json", "[\"jei\"]");
        assertNull(store.poll(2000));
        assertNull(store.poll(2500));
        assertEquals(2L, store.poll(3000).snapshot.generation);
        assertTrue(store.current().requiredMods.contains("jei"));
        write(dir, "approved.json", "{\"jei\": [");
        assertNull(store.poll(4000));
        try {
            store.poll(5000);
            fail("broken JSON must not load");
        } catch (Exception expected) {
            assertEquals(2L, store.current().generation);
        }
        assertNull(store.poll(6000));
        write(dir, "approved.json", "{\"JEI\": [\"" + H1 + "\"]}");
        assertNull(store.poll(7000));
        assertEquals(3L, store.poll(8000).snapshot.generation);
        PolicyStore.ReloadResult result = store.approveHash("jei", H2);
        assertEquals("Policy generation 4 active: 1 approved mods, 1 required, 0 banned, 1 platform components, 0 managed paths",
            result.summary());
        assertEquals(new HashSet<String>(Arrays.asList(H1, H2)), store(dir).current().approvedHashes.get("jei"));
        assertNull(store.poll(9000));
        assertNull(store.poll(10000));
    }

    @Test public void failureCategories() {
        for (String reason : ("handshake_timeout malformed_response unexpected_handshake_response protocol_mismatch "
                + "handshake_nonce_mismatch runtime_integrity_invalid heartbeat_timeout challenge_timeout unexpected_state "
                + "internal_error unsupported_format nonce_mismatch report_hash_mismatch malformed_hash unknown_mod hash_mismatch "
                + "missing_required_mod banned_mod platform_version managed_path_mismatch managed_path_missing self_hash_mismatch "
                + "unhashable_source").split(" "))
            assertNotEquals(reason, VerificationFailure.VERIFICATION_REJECTED, VerificationFailure.fromReason(reason));
        for (VerificationFailure category : VerificationFailure.values())
            assertEquals(category, VerificationFailure.fromReason(category.name().toLowerCase()));
        assertEquals(VerificationFailure.VERIFICATION_REJECTED, VerificationFailure.fromReason("something_else"));
        assertEquals(VerificationFailure.BANNED_MOD, VerificationFailure.select(Arrays.asList("hash_mismatch", "unknown_mod", "banned_mod")));
        assertEquals(VerificationFailure.UNKNOWN_MOD, VerificationFailure.select(Arrays.asList("hash_mismatch", "unknown_mod")));
        VerificationMessages messages = new VerificationMessages();
        messages.load(new VerificationMessages.Reader() {
            public String read(String key, String fallback) { return key.equals("banned_mod") ? "&cNo\\nway" : fallback; }
        });
        assertEquals("\u00a7cNo\nway", messages.message("banned_mod"));
    }
}
