package com.bralelor.shared.platform;

import java.io.File;
import java.util.Map;
import java.util.Set;

/** Where the policy files live and how they are reloaded; implemented by the platform wiring. */
public interface PolicySettings {
    File policyFile(String name);

    String approvedFile();

    String platformFile();

    String requiredFile();

    String bannedFile();

    String managedFile();

    boolean liveReload();

    int reloadSeconds();

    /** First content of the platform components file: accepted versions per component id. */
    Map<String, Set<String>> platformDefaults();
}
