/*
 * Holds two fixed name lists: forbidden class names that ForbiddenRuntimeIndicator probes for, and
 * identifiers whose presence anywhere in a class name exempts that class.
 */
package com.bralelor.client;

import java.util.Locale;

/** Class names of known hostile clients, and the identifiers that are never treated as hostile. */
public class ClientIntegrityIndicators {
    public static final String[] FORBIDDEN_CLASSES = new String[] {
            "forgefuck.team.xenobyte.XenoByte",
            "forgefuck.team.xenobyte.handlers.PacketHandler"
    };
    private static final String[] ALLOWED_IDENTIFIERS = new String[] {
            "electroblob.wizardry",
            "com.electroblob.wizardry"
    };

    public boolean isAllowed(String className) {
        // The match is a case-insensitive substring test, so "com.Electroblob.Wizardry.X" contains
        // "electroblob.wizardry" and is allowed. A null name is never allowed.
        if (className == null) return false;
        String lower = className.toLowerCase(Locale.ROOT);
        for (String allowed : ALLOWED_IDENTIFIERS) {
            if (lower.indexOf(allowed) >= 0) return true;
        }
        return false;
    }
}
