/*
 * Carries what the game reports about one loaded mod as immutable fields: its id, name, version,
 * source file, origin kind, runtime source and coremod candidate files.
 */
package com.bralelor.shared.platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One loaded mod as the game reports it. */
public final class LoadedMod {
    public final String modId, name, version;
    public final File source;
    public final String originKind;
    public final File runtimeSource;
    public final List<File> coremodCandidates;

    public LoadedMod(String modId, String name, String version, File source, String originKind,
                     File runtimeSource, List<File> coremodCandidates) {
        this.modId = modId; this.name = name; this.version = version; this.source = source;
        this.originKind = originKind; this.runtimeSource = runtimeSource;
        // A null candidate list becomes an empty list, and a given list is copied into an
        // unmodifiable one, so ManifestBuilder can loop over it without a null check.
        this.coremodCandidates = coremodCandidates == null ? Collections.<File>emptyList()
            : Collections.unmodifiableList(new ArrayList<File>(coremodCandidates));
    }
}
