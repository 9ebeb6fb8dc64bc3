/*
 * Exercises the client screens through one HostFixture, with tests ordered by name so that step1
 * to step4 share the open screen, the clipboard and Steve's session. Setup writes an alpha jar,
 * approves its Blake3 hash and turns off revalidation on policy change before starting the host.
 * until() reruns host commands, letting the game run a quarter second between tries, until their
 * output holds a given text. The steps then assert on the rows and buttons that the screen command
 * prints and on the clipboard after each COPY button.
 */
package com.bralelor.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelor.HostFixture;
import com.bralelor.shared.managed.ManagedPathHasher;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.modlist.Blake3Hash;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The F8 screen, the overlay, the HOW TO USE screen and the managed-path page, in this order on one host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientScreenTest {
    /**
     * Shared by all steps: created in start() and stopped once after the last step.
     */
    static HostFixture host;
    /**
     * Blake3 hex of the jar file returned by host.jar. It is the approved policy value and also
     * what step1 expects on screen and in the copied JSON.
     */
    static String alpha;

    @BeforeClass
    public static void start() throws Exception {
        host = new HostFixture();
        alpha = Blake3Hash.file(host.jar("alpha-1.0", "alpha", "a/A.class"));
        host.write("config/bralelor/approved_mod_hashes.json", "{\"alpha\": [\"" + alpha + "\"]}");
        // Written before start so the first config load already has revalidation on policy change
        // switched off.
        host.write("config/bralelor/bralelor.cfg", "modlist_verification {\n    B:revalidateClientsOnPolicyChange=false\n}\n");
        host.start();
    }

    @AfterClass
    public static void stop() { host.stop(); }

    /** Runs the lines (then lets the game run a little) until their output holds text. */
    static String until(String text, String... lines) {
        // 40 tries with 0.25 s waits give about ten seconds of game time.
        for (int i = 0; i < 40; i++) {
            String out = host.run(lines);
            if (out.contains(text)) return out;
            host.run("wait 0.25");
        }
        // On a timeout the lines run once more so the failure message shows their current output.
        fail("no \"" + text + "\" from " + String.join(", ", lines) + " in:\n" + host.run(lines));
        return null;
    }

    @Test
    public void step1J11LocalManifestRowsStatusAndCopyAllJson() {
        host.run("key F8");
        String screen = until("\"LOCAL MANIFEST COMPLETE\"", "screen");
        // No player has joined yet, so the server response must read NOT RECEIVED.
        assertTrue(screen, screen.contains("\"[WARN] NOT RECEIVED\""));
        assertTrue(screen, screen.contains("SOURCES=6  PAGE=1/1"));
        assertTrue(screen, screen.contains("\"  alpha 1.0\"") && screen.contains("\"  FILE alpha-1.0.jar\""));
        // The hash row shows the first 12 and the last 8 of the 64 hex characters (indices 0–11
        // and 56–63).
        assertTrue(screen, screen.contains("\"B3 " + alpha.substring(0, 12) + "..." + alpha.substring(56) + "\""));
        // The copied text is two-space indented JSON with a trailing newline, holding only the
        // alpha entry.
        assertEquals("{\n  \"alpha\": [\n    \"" + alpha + "\"\n  ]\n}\n", host.run("click COPY ALL JSON", "clipboard"));
        assertTrue(host.run("screen").contains("\"[PASS] Policy JSON copied.\""));
        // Closing the screen lets step2 join with no screen open.
        host.run("key ESCAPE");
    }

    @Test
    public void step2J13AcceptedJoinShowsOverlayAndServerButtonsRunAsPlayer() {
        assertTrue(host.run("join Steve").contains("Steve joined the game"));
        // The hash approved in setup matches the jar, so the overlay must report acceptance.
        until("\"BraleLor: verification accepted\"", "hud");
        assertTrue(host.output().contains("player=Steve") && host.output().contains("integrityState=VALID"));

        host.run("key F8");
        // While the F8 screen is open the overlay is hidden, so hud prints nothing.
        assertEquals("hud: (nothing)\n", host.run("hud"));
        String screen = host.run("screen");
        assertTrue(screen, screen.contains("\"[PASS] RECEIVED\"") && screen.contains("\"[PASS] COMPLETE\""));
        // The button runs a server command as Steve, who lacks permission; the refusal arrives in
        // chat during the one-second wait.
        String said = host.run("click PENDING UPDATES", "wait 1");
        assertTrue(said, said.contains("[chat to Steve] [BraleLor] You do not have permission to inspect pending hash updates."));
    }

    @Test
    public void step3J12HowToUseGuideScrollsCopiesExampleAndGoesBack() {
        // Continues from the F8 screen that step2 left open.
        String guide = host.run("click HOW TO USE", "screen");
        assertTrue(guide, guide.contains("\"HOW TO USE BRALELOR\"") && guide.contains("\"BRALELOR ADMINISTRATOR GUIDE\" @24,38"));
        // (?s) lets .* span the line breaks in the screen dump.
        assertTrue(guide, guide.matches("(?s).*\"1 / \\d+\".*"));
        String scrolled = host.run("wheel -1", "screen");
        // One wheel notch down moves the indicator from 1 to 4 and scrolls the guide title out of
        // view.
        assertTrue(scrolled, scrolled.matches("(?s).*\"4 / \\d+\".*") && !scrolled.contains("\"BRALELOR ADMINISTRATOR GUIDE\""));
        String copied = host.run("click COPY PATH EXAMPLE", "clipboard");
        assertTrue(copied, copied.startsWith("{\n  \"hmg-packs\": {\n    \"path\": \"handmadeguns_Packs\",\n    \"type\": \"directory\""));
        assertTrue(host.run("screen").contains("\"[PASS] Local managed-path example copied.\""));
        String back = host.run("key ESCAPE", "screen");
        // ESCAPE returns to the main F8 screen, where HOW TO USE is button 14.
        assertTrue(back, back.contains("\"ANTI SKID\"") && back.contains("button 14 \"HOW TO USE\""));
    }

    @Test
    public void step4J14ManagedPathsPageShowsStatusesAndCopiesSuccessfulScans() throws Exception {
        host.write("resourcepacks/pack/a.txt", "a");
        host.write("resourcepacks/pack/sub/b.txt", "b");
        host.write("options.txt", "fov:70");
        // Computed with ManagedPathHasher over the two files written above, so the pack row should
        // read Match.
        String pack = ManagedPathHasher.hash(host.dir, "resourcepacks/pack", ManagedPathPolicy.Type.DIRECTORY).hash;
        String options = Blake3Hash.file(host.file("options.txt"));
        // A NUL char array of length 64 with each NUL replaced gives 64 '0' characters, a
        // well-formed 64-character expected hash.
        String zeros = new String(new char[64]).replace('\0', '0');
        // Three entries cover the three statuses: pack should match, options should mismatch, and
        // gone points at a file that does not exist.
        host.write("config/bralelor/managed_paths.json", "{"
                + "\"pack\": {\"path\": \"resourcepacks/pack\", \"type\": \"directory\", \"expectedHash\": \"" + pack + "\"},"
                + "\"options\": {\"path\": \"options.txt\", \"type\": \"file\", \"expectedHash\": \"" + zeros + "\"},"
                + "\"gone\": {\"path\": \"missing.txt\", \"type\": \"file\", \"expectedHash\": \"" + zeros + "\"}}");
        host.run("click MANAGED PATHS", "click REFRESH HASHES");
        // Waits until the refresh has reported the missing entry.
        String page = until("STATUS Missing", "screen");
        assertTrue(page, page.contains("ENTRIES=3"));
        assertTrue(page, page.contains("\"  STATUS Match\"") && page.contains("\"  STATUS Mismatch\""));
        assertTrue(page, page.contains("\"  PATH missing.txt\"") && page.contains("button 11 \"COPY ALL JSON\" enabled=true visible=true"));
        // The copy holds only the entries whose scan succeeded, in name order (options before
        // pack), each with the hash just computed. The missing gone entry is left out, and options
        // carries its real hash instead of the zeros.
        assertEquals("{\n  \"options\": {\n    \"path\": \"options.txt\",\n    \"type\": \"file\",\n    \"expectedHash\": \""
                + options + "\"\n  },\n  \"pack\": {\n    \"path\": \"resourcepacks/pack\",\n    \"type\": \"directory\",\n"
                + "    \"expectedHash\": \"" + pack + "\"\n  }\n}\n", host.run("click COPY ALL JSON", "clipboard"));
    }
}
