/*
 * Each message is a fixed sequence of ints, longs and length-prefixed UTF-8 strings, read back in
 * exactly the order it was written, so each write and read pair must change together. Every list
 * is preceded by an int count, which is capped at MAX_LIST when read. The read methods fill or
 * build plain holder objects and throw IllegalArgumentException on a negative or oversize length
 * or count.
 */
package com.bralelor.shared.protocol;

import com.bralelor.shared.ClientDetectionReport;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.managed.ManagedPathPolicyParser;
import com.bralelor.shared.modlist.ModlistReport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Binary encoding of the runtime and modlist challenges and answers. Reading is bounded and throws on malformed input. */
public final class IntegrityProtocol {
    /**
     * MAX_STRING counts UTF-16 chars; a byte length may be up to three times that. MAX_MANIFEST is
     * 2 MiB and is also the bound FragmentTransport enforces.
     */
    public static final int MAX_STRING = 32767, MAX_LIST = 4096, MAX_MANIFEST = 2097152;

    private IntegrityProtocol() {}

    /** The byte stream the protocol reads and writes; reading past the end throws. */
    public interface Wire {
        void writeInt(int value); int readInt();
        void writeLong(long value); long readLong();
        void writeBytes(byte[] bytes); void readBytes(byte[] into);
        int readableBytes();
    }

    public static class RuntimeChallenge {
        public int protocolVersion;
        public long challenge;
        public int heartbeatIntervalSeconds;
        public RuntimeChallenge() {}
        public RuntimeChallenge(int protocolVersion, long challenge, int heartbeatIntervalSeconds) {
            this.protocolVersion = protocolVersion; this.challenge = challenge; this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
        }
    }

    public static class ManifestChallenge {
        /**
         * Defaults to the current report format, so a challenge built here asks for that format.
         */
        public int formatVersion = ModlistReport.CURRENT_FORMAT;
        public long nonce;
        public int timeoutTicks;
        public List<ManagedPathPolicy> managedPaths = new ArrayList<ManagedPathPolicy>();
        public ManifestChallenge() {}
        public ManifestChallenge(long nonce, int timeoutTicks, List<ManagedPathPolicy> managedPaths) {
            this.nonce = nonce; this.timeoutTicks = timeoutTicks;
            // A null list keeps the empty default; otherwise the list is copied.
            if (managedPaths != null) this.managedPaths = new ArrayList<ManagedPathPolicy>(managedPaths);
        }
    }

    public static void writeRuntimeChallenge(Wire wire, RuntimeChallenge challenge) {
        wire.writeInt(challenge.protocolVersion); wire.writeLong(challenge.challenge); wire.writeInt(challenge.heartbeatIntervalSeconds);
    }

    public static void readRuntimeChallenge(Wire wire, RuntimeChallenge into) {
        into.protocolVersion = wire.readInt(); into.challenge = wire.readLong(); into.heartbeatIntervalSeconds = wire.readInt();
    }

    /** Carries each managed path's name, path and type; the expected hash stays on the server. */
    public static void writeManifestChallenge(Wire wire, ManifestChallenge challenge) {
        wire.writeInt(challenge.formatVersion); wire.writeLong(challenge.nonce); wire.writeInt(challenge.timeoutTicks);
        // Each path is written as three strings, name, path and type wire name, which
        // readManifestChallenge reads in the same order.
        wire.writeInt(challenge.managedPaths.size());
        for (ManagedPathPolicy path : challenge.managedPaths) {
            writeString(wire, path.name); writeString(wire, path.path); writeString(wire, path.type.wireName());
        }
    }

    public static void readManifestChallenge(Wire wire, ManifestChallenge into) {
        into.formatVersion = wire.readInt(); into.nonce = wire.readLong(); into.timeoutTicks = wire.readInt();
        int count = readCount(wire);
        List<ManagedPathPolicy> paths = new ArrayList<ManagedPathPolicy>(count);
        for (int i = 0; i < count; i++) {
            // Each received path goes through ManagedPathPolicyParser.checkPath before it is
            // stored. The expected hash becomes an empty string because it is never on the wire.
            String name = readString(wire), path = ManagedPathPolicyParser.checkPath(readString(wire));
            paths.add(new ManagedPathPolicy(name, path, ManagedPathPolicy.Type.fromWireName(readString(wire)), ""));
        }
        into.managedPaths = paths;
    }

    public static void writeRuntimeReport(Wire wire, ClientDetectionReport report) {
        // Order: version, challenge, score, summary, then the count and the details.
        wire.writeInt(report.getProtocolVersion()); wire.writeLong(report.getChallenge()); wire.writeInt(report.getScore());
        writeString(wire, report.getSummary());
        wire.writeInt(report.getDetails().size());
        for (String detail : report.getDetails()) writeString(wire, detail);
    }

    public static ClientDetectionReport readRuntimeReport(Wire wire) {
        int protocolVersion = wire.readInt(); long challenge = wire.readLong(); int score = wire.readInt();
        String summary = readString(wire);
        int count = readCount(wire);
        List<String> details = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) details.add(readString(wire));
        return new ClientDetectionReport(protocolVersion, challenge, score, summary, details);
    }

    public static void writeManifest(Wire wire, ModlistReport report) {
        // Layout: header fields, the counted mod entries as five strings each, then the counted
        // managed paths with their two longs before the failure string.
        wire.writeInt(report.formatVersion); wire.writeLong(report.nonce); writeString(wire, report.reportHash);
        wire.writeInt(report.entries.size());
        for (ModlistReport.Entry entry : report.entries) {
            writeString(wire, entry.modid); writeString(wire, entry.version); writeString(wire, entry.sourceType);
            writeString(wire, entry.fileName); writeString(wire, entry.hash);
        }
        wire.writeInt(report.managedPaths.size());
        for (ModlistReport.ManagedPathEntry entry : report.managedPaths) {
            writeString(wire, entry.name); writeString(wire, entry.path); writeString(wire, entry.type); writeString(wire, entry.hash);
            wire.writeLong(entry.fileCount); wire.writeLong(entry.totalBytes); writeString(wire, entry.failure);
        }
    }

    public static ModlistReport readManifest(Wire wire) {
        // Rejects an oversize buffer before any field is read.
        if (wire.readableBytes() > MAX_MANIFEST) throw new IllegalArgumentException("Manifest exceeds transport bound");
        ModlistReport report = new ModlistReport();
        report.formatVersion = wire.readInt(); report.nonce = wire.readLong(); report.reportHash = readString(wire);
        int entries = readCount(wire);
        for (int i = 0; i < entries; i++)
            report.entries.add(new ModlistReport.Entry(readString(wire), readString(wire), readString(wire), readString(wire), readString(wire)));
        int managed = readCount(wire);
        for (int i = 0; i < managed; i++) {
            String name = readString(wire), path = readString(wire), type = readString(wire), hash = readString(wire);
            // The two longs sit between the hash and the failure string, so they are read into
            // locals before the last string.
            long fileCount = wire.readLong(), totalBytes = wire.readLong();
            report.managedPaths.add(new ModlistReport.ManagedPathEntry(name, path, type, hash, fileCount, totalBytes, readString(wire)));
        }
        return report;
    }

    private static void writeString(Wire wire, String value) {
        // A null is written as an empty string, so it reads back as empty, not null.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The byte bound matches readString: 32,767 times 3 is 98,301 bytes.
        if (bytes.length > MAX_STRING * 3) throw new IllegalArgumentException("String exceeds protocol bound");
        wire.writeInt(bytes.length); wire.writeBytes(bytes);
    }

    private static String readString(Wire wire) {
        int length = wire.readInt();
        // The length is checked against the remaining bytes before allocating, so a bogus length
        // cannot force a large array.
        if (length < 0 || length > MAX_STRING * 3 || length > wire.readableBytes()) throw new IllegalArgumentException("Invalid string length " + length);
        byte[] bytes = new byte[length]; wire.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // The char bound is checked after decoding. For example, 98,301 bytes of one-byte
        // characters decode to 98,301 chars and are rejected.
        if (value.length() > MAX_STRING) throw new IllegalArgumentException("String exceeds protocol bound");
        return value;
    }

    private static int readCount(Wire wire) {
        int count = wire.readInt();
        // Caps only the count; each element's reads are still bounded by the bytes that remain.
        if (count < 0 || count > MAX_LIST) throw new IllegalArgumentException("Invalid list size " + count);
        return count;
    }
}
