/*
 * Maps coremod plugin files to the mod container class each plugin names, by reading Forge's
 * coremod plugin list through reflection, then looks up those files for a given mod container. The
 * map from capture() is meant to be built once and passed into candidates() for every container.
 * Any reflective failure gives an empty map, a skipped plugin or an empty list rather than an
 * exception.
 */
package com.bralelor.client.modlist;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.common.InjectedModContainer;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.relauncher.CoreModManager;

final class CoremodSourceResolver {
    private CoremodSourceResolver() {
    }

    /**
     * Keys are container class names in plugin order; several plugins naming the same class share
     * one entry, so two plugins both returning "a.B" give one key holding both files.
     */
    static Map<String, List<File>> capture() {
        Map<String, List<File>> sources = new LinkedHashMap<String, List<File>>();
        try {
            Field loadPlugins = CoreModManager.class.getDeclaredField("loadPlugins");
            loadPlugins.setAccessible(true);
            // The field is read with a null receiver, so a non-static field throws and the whole
            // capture yields an empty map.
            Object value = loadPlugins.get(null);
            // A null or non-list value also lands here and returns the still-empty map.
            if (!(value instanceof List)) {
                return sources;
            }
            @SuppressWarnings("unchecked")
            List<Object> plugins = (List<Object>) value;
            for (Object plugin : plugins) {
                try {
                    if (plugin == null) {
                        continue;
                    }
                    // getDeclaredField looks only at the plugin's exact runtime class, not its
                    // superclasses; a missing field throws and skips just this plugin through the
                    // inner catch.
                    Field coreModInstance = plugin.getClass().getDeclaredField("coreModInstance");
                    Field location = plugin.getClass().getDeclaredField("location");
                    coreModInstance.setAccessible(true);
                    location.setAccessible(true);
                    Object instance = coreModInstance.get(plugin);
                    Object source = location.get(plugin);
                    if (instance != null && source instanceof File) {
                        // getMethod finds public methods, inherited ones included; a null or
                        // non-string result skips the plugin without adding its file.
                        Object modContainerClass = instance.getClass()
                                .getMethod("getModContainerClass")
                                .invoke(instance);
                        if (!(modContainerClass instanceof String)) {
                            continue;
                        }
                        List<File> files = sources.get(modContainerClass);
                        if (files == null) {
                            files = new ArrayList<File>();
                            sources.put((String) modContainerClass, files);
                        }
                        files.add((File) source);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // Coremod attribution is best-effort; the remaining plugins are still inspected.
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Internal Forge structures are optional for this best-effort attribution.
        }
        return sources;
    }

    /**
     * Returns the list held in the map itself, or an empty list when nothing matches or the
     * wrapped container cannot be read.
     */
    static List<File> candidates(ModContainer container, Map<String, List<File>> pluginSources) {
        if (container instanceof InjectedModContainer) {
            try {
                // Injected containers are keyed by the class of the container they wrap, so the
                // lookup has to use that inner object.
                Field wrapped = InjectedModContainer.class.getDeclaredField("wrappedContainer");
                wrapped.setAccessible(true);
                Object value = wrapped.get(container);
                if (!(value instanceof ModContainer)) {
                    return Collections.emptyList();
                }
                container = (ModContainer) value;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return Collections.emptyList();
            }
        }
        // Matching uses the runtime class's fully qualified name, the same form the plugins'
        // container-class strings are compared against.
        List<File> files = pluginSources.get(container.getClass().getName());
        return files == null ? Collections.<File>emptyList() : files;
    }
}
