/*
 * Scores how much a class loader reveals of the classes in
 * ClientIntegrityIndicators.FORBIDDEN_CLASSES, using three signals per class: its package
 * directory as a resource, its .class file as a resource, and its package being defined. Signals
 * are pooled across all listed classes. A score is returned only when at least two kinds of signal
 * are present, and only then are descriptions appended to the caller's details list. Each probe
 * catches its own errors, so a loader that fails counts as showing nothing.
 */
package com.bralelor.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks at what a class loader shows of the forbidden clients: their package directories, their class
 * resources and their defined (loaded) packages. Scores only when more than one of these agrees.
 */
public class ForbiddenRuntimeIndicator {
    private final ClientIntegrityIndicators indicators;

    public ForbiddenRuntimeIndicator(ClientIntegrityIndicators indicators) {
        this.indicators = indicators;
    }

    public int inspect(ClassLoader loader, List<String> details) {
        if (loader == null) return 0;
        Set<String> directories = new LinkedHashSet<String>();
        Set<String> classes = new LinkedHashSet<String>();
        Set<String> packages = new LinkedHashSet<String>();
        for (String className : ClientIntegrityIndicators.FORBIDDEN_CLASSES) {
            // Allowed names are skipped and add no signal.
            if (indicators.isAllowed(className)) continue;
            // Math.max covers a name without a dot, where the package is "" and the directory "/".
            // For example, "a.b.C" gives package "a.b" and directory "a/b/".
            String packageName = className.substring(0, Math.max(0, className.lastIndexOf('.')));
            String directory = packageName.replace('.', '/') + "/";
            if (visible(loader, directory)) directories.add(directory);
            if (visible(loader, className.replace('.', '/') + ".class")) classes.add(className);
            if (definedPackage(loader, packageName)) packages.add(packageName);
        }
        List<String> agreeing = new ArrayList<String>();
        if (!directories.isEmpty()) agreeing.add("forbidden package resources visible: " + directories);
        if (!classes.isEmpty()) agreeing.add("forbidden class resources visible: " + classes);
        if (!packages.isEmpty()) agreeing.add("forbidden packages loaded: " + packages);
        // One kind of signal on its own scores 0 and adds no details.
        if (agreeing.size() < 2) return 0;
        for (String indicator : agreeing) details.add("runtime registry indicator: " + indicator);
        // Each agreeing kind is worth 2, so two kinds score 4 and all three score 6.
        return 2 * agreeing.size();
    }

    private static boolean visible(ClassLoader loader, String resource) {
        try {
            return loader.getResource(resource) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** A package is defined once one of its classes has been loaded (getDefinedPackage on Java 9+). */
    private static boolean definedPackage(ClassLoader loader, String packageName) {
        try {
            // getDefinedPackage is looked up by reflection so the code also runs on Java 8, where
            // it does not exist. Because it only checks the loader it is called on, the parent
            // chain is walked.
            Method defined = ClassLoader.class.getMethod("getDefinedPackage", String.class);
            for (ClassLoader current = loader; current != null; current = current.getParent()) {
                if (defined.invoke(current, packageName) != null) return true;
            }
            return false;
        } catch (NoSuchMethodException java8) {
            // On Java 8, Package.getPackage looks in the calling class's loader and its ancestors,
            // not in the loader passed in.
            return Package.getPackage(packageName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
