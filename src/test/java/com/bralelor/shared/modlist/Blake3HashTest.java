/*
 * Unit tests for Blake3Hash, ManagedPathHasher, ManagedPathPolicyParser and GenerationHashCache,
 * each working on files written under a per-test TemporaryFolder. They check the digest of empty
 * input through three entry points. They check that a directory hash follows relative paths and
 * contents rather than write order. They check which policy entries the parser refuses and how it
 * normalises the entries it accepts. They also check that an interrupted thread stops hashing with
 * CancellationException, and that the cache hashes a file again only after it changes.
 */
package com.bralelor.shared.modlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelor.shared.managed.ManagedPathHasher;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.managed.ManagedPathPolicyParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Blake3HashTest {
    /**
     * Expected hex digest of zero-length input; hashesTheEmptyInput checks it for a byte array, a
     * file and a FILE policy alike.
     */
    private static final String EMPTY = "af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262";
    /**
     * A 64-character lowercase hex value used as a well-formed expectedHash; an uppercase copy
     * must come back lowercase.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creating the parents lets nested paths such as x/one.txt be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void hashesTheEmptyInput() throws IOException {
        assertEquals(EMPTY, Blake3Hash.hex(new byte[0]));
        assertEquals(EMPTY, Blake3Hash.file(write(temp.getRoot(), "empty.bin", "")));
        ManagedPathHasher.Result file = ManagedPathHasher.hash(temp.getRoot(), "empty.bin", ManagedPathPolicy.Type.FILE);
        assertEquals(EMPTY, file.hash);
        // An empty file still counts as one file.
        assertEquals(1L, file.fileCount);
    }

    @Test
    public void directoryHashIgnoresCreationOrder() throws IOException {
        File a = temp.newFolder("a"), b = temp.newFolder("b");
        write(a, "x/one.txt", "one"); write(a, "two.txt", "two"); write(a, "z.txt", "zz");
        // The same three files as in a, written in reverse order.
        write(b, "z.txt", "zz"); write(b, "two.txt", "two"); write(b, "x/one.txt", "one");
        ManagedPathHasher.Result left = ManagedPathHasher.hash(temp.getRoot(), "a", ManagedPathPolicy.Type.DIRECTORY);
        // The trailing slash in "b/" must resolve to the same directory.
        ManagedPathHasher.Result right = ManagedPathHasher.hash(temp.getRoot(), "b/", ManagedPathPolicy.Type.DIRECTORY);
        assertTrue(left.failure, left.succeeded());
        assertEquals(left.hash, right.hash);
        assertEquals(3L, left.fileCount);
        // The contents "one", "two" and "zz" give 3 + 3 + 2 = 8 bytes.
        assertEquals(8L, left.totalBytes);
        // One changed character at the same length must still change the directory hash.
        write(b, "two.txt", "tw0");
        assertFalse(left.hash.equals(ManagedPathHasher.hash(temp.getRoot(), "b", ManagedPathPolicy.Type.DIRECTORY).hash));
        // The hasher fails for a missing path, for a directory hashed as FILE, and for "../a",
        // which climbs out of the root.
        assertTrue(ManagedPathHasher.hash(temp.getRoot(), "c", ManagedPathPolicy.Type.DIRECTORY).failure.contains("missing"));
        assertFalse(ManagedPathHasher.hash(temp.getRoot(), "a", ManagedPathPolicy.Type.FILE).succeeded());
        assertFalse(ManagedPathHasher.hash(temp.getRoot(), "../a", ManagedPathPolicy.Type.DIRECTORY).succeeded());
    }

    /**
     * Passes only when parse throws IllegalArgumentException whose message contains words, which
     * in these calls is the entry's name.
     */
    private static void refused(String json, ManagedPathPolicyParser.Mode mode, String words) {
        try {
            ManagedPathPolicyParser.parse(new JsonParser().parse(json).getAsJsonObject(), mode);
            fail("accepted " + json);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(words));
        }
    }

    @Test
    public void parserRefusesBadEntries() {
        ManagedPathPolicyParser.Mode server = ManagedPathPolicyParser.Mode.SERVER;
        // Single quotes parse because Gson's JsonParser reads strings leniently.
        refused("{'abs':{'path':'/etc/passwd','type':'file','expectedHash':'" + HASH + "'}}", server, "abs");
        // The Java literal becomes JSON "\\", one backslash, so the path is C:\x.
        refused("{'win':{'path':'C:\\\\x','type':'file','expectedHash':'" + HASH + "'}}", server, "win");
        refused("{'up':{'path':'config/../../x','type':'file','expectedHash':'" + HASH + "'}}", server, "up");
        refused("{'kind':{'path':'config','type':'folder','expectedHash':'" + HASH + "'}}", server, "kind");
        // Two names that differ only in case clash, and the error names the second one.
        refused("{'cfg':{'path':'a','type':'file','expectedHash':'" + HASH + "'},"
            + "'CFG':{'path':'b','type':'file','expectedHash':'" + HASH + "'}}", server, "CFG");
        // SERVER mode needs an expectedHash on every entry.
        refused("{'nohash':{'path':'a','type':'file'}}", server, "nohash");
        // AUTHORING mode still rejects a hash of the wrong length.
        refused("{'short':{'path':'a','type':'file','expectedHash':'abc'}}", ManagedPathPolicyParser.Mode.AUTHORING, "short");
        // In AUTHORING mode a directory may omit its hash (stored as ""), a backslash path becomes
        // config/x, ./c.txt is accepted and an uppercase hash is lowered. The result keeps input
        // order, b before a.
        JsonObject authored = new JsonParser().parse("{'b':{'path':'config\\\\x','type':'directory'},"
            + "'a':{'path':'./c.txt','type':'file','expectedHash':'" + HASH.toUpperCase() + "'}}").getAsJsonObject();
        List<ManagedPathPolicy> list = ManagedPathPolicyParser.parse(authored, ManagedPathPolicyParser.Mode.AUTHORING);
        assertEquals("b", list.get(0).name);
        assertEquals("config/x", list.get(0).path);
        assertEquals("", list.get(0).expectedHash);
        assertEquals(HASH, list.get(1).expectedHash);
        assertEquals(ManagedPathPolicy.Type.FILE, list.get(1).type);
    }

    @Test
    public void interruptCancelsHashing() throws IOException {
        File file = write(temp.getRoot(), "data.bin", "data");
        // The flag is set before the call so hashing sees an interrupted thread.
        Thread.currentThread().interrupt();
        try {
            Blake3Hash.file(file);
            fail("hashed while interrupted");
        } catch (CancellationException expected) {
            // stopped
        } finally {
            // Clears the flag so it cannot leak into later tests on the same thread.
            Thread.interrupted();
        }
    }

    @Test
    public void cacheReusesUnchangedFile() throws IOException {
        File file = write(temp.getRoot(), "mod.jar", "first");
        GenerationHashCache cache = new GenerationHashCache(null);
        String first = cache.hash(file);
        assertEquals(first, cache.hash(file));
        // The first call misses and the second, on the unchanged file, hits.
        assertEquals(1L, cache.hits);
        assertEquals(1L, cache.misses);
        // New content must make the next call a miss that returns the new file's hash.
        write(temp.getRoot(), "mod.jar", "second!");
        assertEquals(Blake3Hash.file(file), cache.hash(file));
        assertEquals(2L, cache.misses);
        assertFalse(first.equals(Blake3Hash.file(file)));
    }
}
