package com.bralelor.shared.platform;

import java.io.File;
import java.util.List;

/** What the client's game installation offers to the manifest builder. */
public interface ClientInstallation {
    List<LoadedMod> loadedMods();

    File instanceRoot();

    File selfSource();
}
