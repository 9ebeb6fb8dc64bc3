/*
 * Holds one managed path rule as immutable data: its name, its relative path, whether it is a file
 * or a directory, and its expected hash, where a null hash is stored as "".
 */
package com.bralelor.shared.managed;

/** One managed path rule: a file or directory below the instance root and its expected BLAKE3. */
public final class ManagedPathPolicy {
    public enum Type {
        FILE("file"), DIRECTORY("directory");

        private final String wireName;

        Type(String wireName) { this.wireName = wireName; }

        public String wireName() { return wireName; }

        /**
         * Matching is exact and case-sensitive, so "File" or null is refused with
         * IllegalArgumentException.
         */
        public static Type fromWireName(String name) {
            for (Type type : values()) if (type.wireName.equals(name)) return type;
            throw new IllegalArgumentException("unknown managed path type: " + name);
        }
    }

    public final String name, path;
    public final Type type;
    public final String expectedHash;

    public ManagedPathPolicy(String name, String path, Type type, String expectedHash) {
        this.name = name; this.path = path; this.type = type;
        this.expectedHash = expectedHash == null ? "" : expectedHash;
    }
}
