/*
 * Tests the wire encoding of the mod-list manifest and the runtime detection report, the fragment
 * transport that splits and reassembles large payloads, and the validator that checks a report's
 * nonce and hash. The helpers build a one-entry report with its hash computed, write it through
 * ModlistResponseMessage.toBytes and read it back through fromBytes. A null report after reading
 * means the bytes were refused. The fragment tests feed frames to a FragmentTransport and check
 * its pending state and its expiry.
 */
package com.bralelor.shared.protocol;

import static org.junit.Assert.*;

import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.ClientDetectionReport;
import com.bralelor.shared.modlist.ModlistReport;
import com.bralelor.shared.modlist.ModlistReportValidator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class IntegrityProtocolTest {
    /**
     * A 64-character hex string used as every file and path hash.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static ModlistReport report(long nonce) {
        ModlistReport report = new ModlistReport(nonce);
        report.entries.add(new ModlistReport.Entry("examplemod", "1.0", "jar", "examplemod-1.0.jar", HASH));
        report.managedPaths.add(new ModlistReport.ManagedPathEntry("options", "config/options.txt", "file", HASH, 1, 42, ""));
        // Must run after all entries are added: the validator checks the stored hash against the
        // contents, so a later change gives report_hash_mismatch.
        report.computeReportHash();
        return report;
    }

    private static ByteBuf manifest(ModlistReport report) {
        ByteBuf buffer = Unpooled.buffer();
        new AntiSkidNetwork.ModlistResponseMessage(report).toBytes(buffer);
        return buffer;
    }

    private static ModlistReport readManifest(ByteBuf buffer) {
        AntiSkidNetwork.ModlistResponseMessage message = new AntiSkidNetwork.ModlistResponseMessage();
        message.fromBytes(buffer);
        return message.report;
    }

    private static ClientDetectionReport readRuntime(ByteBuf buffer) {
        AntiSkidNetwork.ReportMessage message = new AntiSkidNetwork.ReportMessage();
        message.fromBytes(buffer);
        return message.report;
    }

    @Test
    public void manifestRoundTripValidates() {
        ModlistReport read = readManifest(manifest(report(77L)));
        assertNotNull(read);
        assertEquals(1, read.entries.size());
        assertEquals("examplemod-1.0.jar", read.entries.get(0).fileName);
        assertEquals(42, read.managedPaths.get(0).totalBytes);
        // A null Failure means the report passed for this nonce.
        assertNull(ModlistReportValidator.validate(read, 77L));
    }

    @Test
    public void malformedOrTrailingBytesGiveNoReport() {
        // One extra byte after a complete manifest must make reading give null, not be ignored.
        ByteBuf trailing = manifest(report(1L)).writeByte(0);
        assertNull(readManifest(trailing));
        ByteBuf whole = manifest(report(1L));
        assertNull(readManifest(whole.slice(0, whole.readableBytes() - 3)));
        // A hand-built header whose third field is negative (-5) must be refused.
        assertNull(readManifest(Unpooled.buffer().writeInt(3).writeLong(1L).writeInt(-5)));
        // Declares 1<<20 = 1,048,576 with no bytes behind it, so reading must stop with null.
        assertNull(readManifest(Unpooled.buffer().writeInt(3).writeLong(1L).writeInt(0).writeInt(1 << 20)));

        ByteBuf runtime = Unpooled.buffer();
        new AntiSkidNetwork.ReportMessage(new ClientDetectionReport(2, 9L, 3, "flagged", Arrays.asList("a", "b"))).toBytes(runtime);
        // Copied before reading, because fromBytes advances the reader index of runtime.
        ByteBuf copy = runtime.copy();
        ClientDetectionReport read = readRuntime(runtime);
        assertEquals(9L, read.getChallenge());
        assertEquals(Arrays.asList("a", "b"), read.getDetails());
        // copy.copy() puts the extra byte in a fresh buffer, so copy stays whole for the
        // truncation case below.
        assertNull(readRuntime(copy.copy().writeByte(1)));
        assertNull(readRuntime(copy.slice(0, copy.readableBytes() - 1)));
        assertNull(readRuntime(Unpooled.buffer().writeInt(2).writeLong(9L).writeInt(0).writeInt(Integer.MAX_VALUE)));
    }

    @Test
    public void framesReassembleInAnyOrder() {
        byte[] payload = new byte[60000];
        new Random(5).nextBytes(payload);
        List<byte[]> frames = new ArrayList<byte[]>(FragmentTransport.split(payload));
        // A 19-byte frame is refused below and every frame here is at least 20 bytes; with at most
        // 24020 bytes a frame, 60000 bytes take 3 frames.
        assertEquals(3, frames.size());
        for (byte[] frame : frames) assertTrue(frame.length >= 20 && frame.length <= 24020);
        // The fixed seed gives an order that differs from split order but repeats on every run.
        Collections.shuffle(frames, new Random(3));
        FragmentTransport transport = new FragmentTransport();
        assertNull(transport.accept(frames.get(0), 0, 1000));
        assertNull(transport.accept(frames.get(1), 0, 1000));
        assertTrue(transport.pending());
        // Only the third distinct frame completes the payload, which must match byte for byte
        // whatever the arrival order.
        assertArrayEquals(payload, transport.accept(frames.get(2), 0, 1000));
        assertFalse(transport.pending());
    }

    @Test
    public void framesThatDoNotFitAreRefused() {
        List<byte[]> frames = FragmentTransport.split(new byte[50000]);
        FragmentTransport transport = new FragmentTransport();
        transport.accept(frames.get(0), 0, 1000);
        // Frame 0 a second time is a duplicate and throws.
        refused(transport, frames.get(0));
        // A frame from another split of the same size does not fit the transfer in progress.
        refused(transport, FragmentTransport.split(new byte[50000]).get(1));
        refused(new FragmentTransport(), new byte[19]);
        byte[] oversize = FragmentTransport.split(new byte[10]).get(0);
        // Setting byte 16 to 0x7f must get the otherwise valid frame refused.
        oversize[16] = 0x7f;
        refused(new FragmentTransport(), oversize);

        // The refusals above did not drop the transfer started at time 0. It survives expire(1000)
        // and is dropped at expire(1001).
        transport.expire(1000);
        assertTrue(transport.pending());
        transport.expire(1001);
        assertFalse(transport.pending());
    }

    /**
     * Passes only when accept throws IllegalArgumentException. An accepted frame reaches fail, and
     * any other exception fails the test.
     */
    private static void refused(FragmentTransport transport, byte[] frame) {
        try {
            transport.accept(frame, 0, 1000);
            fail("frame accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void validatorRefusesWrongNonceAndTamperedEntry() {
        ModlistReportValidator.Failure nonce = ModlistReportValidator.validate(report(5L), 6L);
        assertEquals("nonce_mismatch", nonce.reason);
        assertFalse(nonce.nonceValid);

        ModlistReport tampered = report(5L);
        // Replaced after the hash was computed. The nonce still matches, so nonceValid stays true
        // and only the hash check fails.
        tampered.entries.set(0, new ModlistReport.Entry("examplemod", "1.0", "jar", "other.jar", HASH));
        ModlistReportValidator.Failure hash = ModlistReportValidator.validate(tampered, 5L);
        assertEquals("report_hash_mismatch", hash.reason);
        assertTrue(hash.nonceValid);
    }
}
