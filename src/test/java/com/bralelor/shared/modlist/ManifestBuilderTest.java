/*
 * Tests ManifestBuilder.build and VerificationPipeline with in-memory collaborators. The first
 * test passes five LoadedMod records: a plain jar, the platform, the mod itself with a directory
 * source, a missing file and a second jar. It then checks the sorted entries, source types,
 * hashes, progress callbacks and one managed-path entry. The second test drives a pipeline with a
 * fixed report and encoder, first through a request with no sender and then through one whose
 * sender refuses the first payload. tick() both polls for results and retries sending, and the
 * overlay text is checked before and after resolved().
 */
package com.bralelor.shared.modlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.platform.ClientInstallation;
import com.bralelor.shared.platform.IntegrityLog;
import com.bralelor.shared.platform.LoadedMod;
import com.bralelor.shared.platform.VerificationPipeline;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestBuilderTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the file directly under the temp root; each name may be used only once, since newFile
     * refuses an existing file.
     */
    private File jar(String name, String content) throws Exception {
        File file = dir.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void buildsEntriesInStableOrder() throws Exception {
        // self is what selfSource() returns; runtime is the source file given for forge.
        final File self = jar("bralelor.jar", "self"), runtime = jar("minecraft.jar", "mc");
        final List<LoadedMod> mods = Arrays.asList(
            new LoadedMod("zeta", "Zeta", "2.0", jar("zeta.jar", "zeta"), "unclassified", runtime, null),
            new LoadedMod("forge", "Forge", "14.23.5.2847", runtime, "unclassified", null, null),
            new LoadedMod("bralelor", "BraleLor", "1.0.6.1", dir.getRoot(), "unclassified", runtime, null),
            new LoadedMod("gone", "Gone", "1", new File(dir.getRoot(), "gone.jar"), "unclassified", runtime, null),
            new LoadedMod("alpha", "Alpha", "1.0", jar("alpha.jar", "alpha"), "unclassified", runtime, null));
        // An anonymous implementation that returns the fixed mods, the temp root and self.
        ClientInstallation installation = new ClientInstallation() {
            public List<LoadedMod> loadedMods() { return mods; }
            public File instanceRoot() { return dir.getRoot(); }
            public File selfSource() { return self; }
        };
        final List<Integer> seen = new ArrayList<Integer>();
        // The entry with mod id bralelor, whose listed source is a directory, must take its hash
        // and file name from self, as asserted below.
        ModlistReport report = ManifestBuilder.build(7L, installation, "bralelor",
            Collections.singletonList(new ManagedPathPolicy("a", "alpha.jar", ManagedPathPolicy.Type.FILE, "")),
            new ManifestBuilder.Timings(), new GenerationHashCache(null), new ManifestBuilder.Progress() {
                // A total of 6 matches five mods plus one managed path; the callback fires once
                // before any item and once after each, giving 0 through 6.
                public void progress(int processed, int total) { seen.add(processed); assertEquals(6, total); }
            });
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), seen);
        StringBuilder ids = new StringBuilder();
        for (ModlistReport.Entry entry : report.entries) ids.append(entry.modid).append(':').append(entry.sourceType).append(' ');
        // Entries are sorted by mod id, not by input order. forge becomes a platform entry and
        // gone, whose file is missing, is unhashable.
        assertEquals("alpha:jar bralelor:jar forge:platform gone:unhashable zeta:jar ", ids.toString());
        assertEquals(Blake3Hash.file(new File(dir.getRoot(), "alpha.jar")), report.entries.get(0).hash);
        assertEquals(Blake3Hash.file(self), report.entries.get(1).hash);
        assertEquals("bralelor.jar", report.entries.get(1).fileName);
        assertEquals("14.23.5.2847", report.entries.get(2).version);
        // Concatenating both hashes into "" proves that each one is empty.
        assertEquals("", report.entries.get(2).hash + report.entries.get(3).hash);
        assertEquals(Blake3Hash.file(new File(dir.getRoot(), "zeta.jar")), report.entries.get(4).hash);
        ModlistReport.ManagedPathEntry path = report.managedPaths.get(0);
        // The managed path alpha.jar is a FILE entry with one file, so its hash equals alpha's jar
        // hash.
        assertEquals(report.entries.get(0).hash, path.hash);
        assertEquals("file 1", path.type + " " + path.fileCount);
    }

    @Test
    public void pipelineCompletesLocalAndRetriesRefusedPayloads() throws Exception {
        // error() throws, so any error the pipeline logs fails the test.
        VerificationPipeline pipeline = new VerificationPipeline(new IntegrityLog() {
            public void info(String text) {}
            public void warn(String text) {}
            public void error(String text, Throwable failure) { throw new AssertionError(text, failure); }
        });
        final ModlistReport report = new ModlistReport(9L);
        final List<Object> events = new ArrayList<Object>();
        VerificationPipeline.ProgressWork work = new VerificationPipeline.ProgressWork() {
            public ModlistReport build(ManifestBuilder.Progress progress) { return report; }
        };
        VerificationPipeline.Encoder encoder = new VerificationPipeline.Encoder() {
            public List<byte[]> encode(ModlistReport value) { return Arrays.asList(new byte[] {1}, new byte[] {2}); }
        };
        VerificationPipeline.Observer observer = new VerificationPipeline.Observer() {
            public void completed(ModlistReport value) { events.add(value); }
        };
        // With a null sender the request only builds the report, which the observer receives once.
        pipeline.requestTracked(0L, 0, work, encoder, null, observer);
        waitFor(pipeline, events, 1);
        assertEquals(LocalManifestProgress.State.COMPLETED, pipeline.localProgress().state);
        // Identity check: the progress must hold the very report the work returned.
        assertTrue(pipeline.localProgress().report == report);

        pipeline.requestTracked(9L, 200, work, encoder, new VerificationPipeline.Sender() {
            // refused is a field of the anonymous sender, so only its first enqueue returns false.
            boolean refused;
            public boolean enqueue(byte[] payload) {
                if (!refused) { refused = true; events.add("refused " + payload[0]); return false; }
                events.add("sent " + payload[0]);
                return true;
            }
        }, observer);
        // The second event is the refusal of payload 1, made before anything is sent.
        waitFor(pipeline, events, 2);
        assertEquals("refused 1", events.get(1));
        // One more tick retries payload 1, sends payload 2 and then notifies the observer with the
        // same report.
        pipeline.tick();
        assertEquals(Arrays.<Object>asList(report, "refused 1", "sent 1", "sent 2", report), events);
        assertEquals("BraleLor: manifest sent, awaiting server", pipeline.overlay());
        // 9L is the value passed to requestTracked above; resolving it as true turns the overlay
        // to accepted.
        pipeline.resolved(9L, true);
        assertEquals("BraleLor: verification accepted", pipeline.overlay());
    }

    private static void waitFor(VerificationPipeline pipeline, List<Object> events, int size) throws Exception {
        // Up to 500 ticks 10 ms apart, about five seconds. The exact size assertion also catches
        // extra events.
        for (int i = 0; i < 500 && events.size() < size; i++) { pipeline.tick(); Thread.sleep(10); }
        assertEquals(size, events.size());
    }
}
