package com.bralelor.shared.modlist;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The client's BLAKE3 manifest of its loaded mods and managed paths, bound to the server's nonce. */
public final class ModlistReport {
    public static final int CURRENT_FORMAT = 3;

    public int formatVersion = CURRENT_FORMAT;
    public long nonce;
    public String reportHash = "";
    public final List<Entry> entries = new ArrayList<Entry>();
    public final List<ManagedPathEntry> managedPaths = new ArrayList<ManagedPathEntry>();

    public ModlistReport() {}

    public ModlistReport(long nonce) { this.nonce = nonce; }

    /** BLAKE3 over a fixed binary encoding of the format version, nonce, entries and managed paths. */
    public String expectedReportHash() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(formatVersion);
            out.writeLong(nonce);
            out.writeInt(entries.size());
            for (Entry e : entries) {
                write(out, e.modid); write(out, e.version); write(out, e.sourceType); write(out, e.fileName); write(out, e.hash);
            }
            out.writeInt(managedPaths.size());
            for (ManagedPathEntry m : managedPaths) {
                write(out, m.name); write(out, m.path); write(out, m.type); write(out, m.hash);
                out.writeLong(m.fileCount); out.writeLong(m.totalBytes); write(out, m.failure);
            }
            out.flush();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return Blake3Hash.hex(bytes.toByteArray());
    }

    public String computeReportHash() {
        reportHash = expectedReportHash();
        return reportHash;
    }

    private static void write(DataOutputStream out, String value) throws IOException {
        byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    /** One loaded mod: its id, version, kind of source ("jar" for a hashed jar), file name and hash. */
    public static final class Entry {
        public final String modid, version, sourceType, fileName, hash;

        public Entry(String modid, String version, String sourceType, String fileName, String hash) {
            this.modid = modid; this.version = version; this.sourceType = sourceType;
            this.fileName = fileName; this.hash = hash;
        }
    }

    /** One managed path the server asked for, with its hash or the reason it could not be hashed. */
    public static final class ManagedPathEntry {
        public final String name, path, type, hash;
        public final long fileCount, totalBytes;
        public final String failure;

        public ManagedPathEntry(String name, String path, String type, String hash, long fileCount, long totalBytes, String failure) {
            this.name = name; this.path = path; this.type = type; this.hash = hash;
            this.fileCount = fileCount; this.totalBytes = totalBytes; this.failure = failure == null ? "" : failure;
        }
    }
}
