package com.bralelor.shared.platform;

import java.util.List;
import java.util.Locale;

/** Failure categories reported to a rejected client, declared in reporting priority order. */
public enum VerificationFailure {
    BANNED_MOD("banned_mod"),
    MISSING_REQUIRED_MOD("missing_required_mod"),
    PLATFORM_VERSION("platform_version"),
    UNKNOWN_MOD("unknown_mod"),
    HASH_MISMATCH("hash_mismatch", "self_hash_mismatch"),
    MANAGED_PATH("managed_path_mismatch", "managed_path_missing"),
    UNHASHABLE_SOURCE("unhashable_source"),
    RUNTIME_INTEGRITY("runtime_integrity_invalid"),
    PROTOCOL_ERROR("malformed_response", "unexpected_handshake_response", "protocol_mismatch", "handshake_nonce_mismatch",
        "unexpected_state", "unsupported_format", "nonce_mismatch", "report_hash_mismatch", "malformed_hash"),
    TIMEOUT("handshake_timeout", "heartbeat_timeout", "challenge_timeout"),
    INTERNAL_ERROR("internal_error"),
    VERIFICATION_REJECTED;

    private final String[] reasons;

    VerificationFailure(String... reasons) { this.reasons = reasons; }

    /** Maps a lowercase failure reason or a category name (any case) to its category. */
    public static VerificationFailure fromReason(String reason) {
        String value = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
        for (VerificationFailure category : values()) {
            if (category.name().toLowerCase(Locale.ROOT).equals(value)) return category;
            for (String known : category.reasons) if (known.equals(value)) return category;
        }
        return VERIFICATION_REJECTED;
    }

    /** The category to report for several problems: the one of highest priority. */
    public static VerificationFailure select(List<String> reasons) {
        VerificationFailure selected = VERIFICATION_REJECTED;
        if (reasons != null) {
            for (String reason : reasons) {
                VerificationFailure category = fromReason(reason);
                if (category.ordinal() < selected.ordinal()) selected = category;
            }
        }
        return selected;
    }
}
