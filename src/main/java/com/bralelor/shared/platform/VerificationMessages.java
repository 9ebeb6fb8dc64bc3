/*
 * Keeps one disconnect message for each VerificationFailure category, starting from built-in
 * defaults that load can replace as a whole set. Every message passes through format, which turns
 * '&' colour codes into section-sign codes and "\n" escapes into line breaks, then cuts the result
 * to MAX_LENGTH characters. Lookups by reason string go through VerificationFailure.fromReason, so
 * an unknown reason gets the VERIFICATION_REJECTED message.
 */
package com.bralelor.shared.platform;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** Configurable disconnect wording per failure category. */
public final class VerificationMessages {
    public static final int MAX_LENGTH = 512;

    /** Reads one configured message; returns the fallback when none is set. */
    public interface Reader {
        String read(String key, String fallback);
    }

    /**
     * load builds a fresh map and swaps it in with one volatile write, so readers see either the
     * old set or the new one and never a partly filled map.
     */
    private volatile Map<VerificationFailure, String> messages = new EnumMap<VerificationFailure, String>(VerificationFailure.class);

    public VerificationMessages() {
        for (VerificationFailure category : VerificationFailure.values()) messages.put(category, format(fallback(category)));
    }

    /** Reads every category's message under its lowercase name; the current messages stay if reading fails. */
    public void load(Reader reader) {
        Map<VerificationFailure, String> loaded = new EnumMap<VerificationFailure, String>(VerificationFailure.class);
        for (VerificationFailure category : VerificationFailure.values()) {
            String value = reader.read(category.name().toLowerCase(Locale.ROOT), fallback(category));
            // A null, empty or blank configured value falls back to the default text for that
            // category.
            loaded.put(category, format(value == null || value.trim().isEmpty() ? fallback(category) : value));
        }
        messages = loaded;
    }

    public String message(String reason) { return message(VerificationFailure.fromReason(reason)); }

    public String message(VerificationFailure category) {
        // A null category reads as VERIFICATION_REJECTED. Both the constructor and load fill every
        // category, so the result is never null.
        return messages.get(category == null ? VerificationFailure.VERIFICATION_REJECTED : category);
    }

    private static String format(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            // Only an '&' followed by a colour or format code letter is converted, and the letter
            // is lowercased, so "&C" becomes the section sign plus "c". An "&x" or a trailing '&'
            // stays as typed.
            if (c == '&' && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(next)) >= 0) {
                out.append('\u00a7').append(Character.toLowerCase(next));
                i++;
            } else if (c == '\\' && next == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        // The cut is applied after conversion, so it counts output characters: a 600-character
        // result keeps its first 512.
        return out.length() > MAX_LENGTH ? out.substring(0, MAX_LENGTH) : out.toString();
    }

    private static String fallback(VerificationFailure category) {
        switch (category) {
            case BANNED_MOD: return "&cBraleLor: a mod on your client is banned on this server.";
            case MISSING_REQUIRED_MOD: return "&cBraleLor: a mod required by this server is missing from your client.";
            case PLATFORM_VERSION: return "&cBraleLor: your Minecraft Forge version is not accepted by this server.";
            case UNKNOWN_MOD: return "&cBraleLor: your client has a mod that this server does not allow.";
            case HASH_MISMATCH: return "&cBraleLor: a mod on your client does not match the version approved by this server.";
            case MANAGED_PATH: return "&cBraleLor: a file managed by this server is missing or modified on your client.";
            case UNHASHABLE_SOURCE: return "&cBraleLor: a mod on your client could not be verified.";
            case RUNTIME_INTEGRITY: return "&cBraleLor: client integrity check failed.";
            case PROTOCOL_ERROR: return "&cBraleLor: client verification failed (invalid response).";
            case TIMEOUT: return "&cBraleLor: client verification timed out.";
            case INTERNAL_ERROR: return "&cBraleLor: verification failed on the server; please reconnect.";
            // Only VERIFICATION_REJECTED reaches this branch, since it is the one category without
            // its own case.
            default: return "&cBraleLor: your mod list was rejected by this server.";
        }
    }
}
