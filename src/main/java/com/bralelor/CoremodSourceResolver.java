/*
 * Reads Forge's private list of loaded coremod plugins through reflection and builds an
 * insertion-ordered map from each plugin's declared mod container class name to the location files
 * recorded for it. candidates then looks that map up by a container's runtime class name, first
 * unwrapping an InjectedModContainer. Reflective, runtime and linkage errors are caught at each
 * step, so failures give an empty or partial result instead of an exception. The map from capture
 * is what callers pass into candidates.
 */
package com.bralelor;

import net.minecraftforge.fml.common.InjectedModContainer;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.relauncher.CoreModManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CoremodSourceResolver
{
    private CoremodSourceResolver()
    {
    }

    // Maps each coremod's declared mod container class name to the files it was loaded from.
    static Map<String, List<File>> capture()
    {
        Map<String, List<File>> sources = new LinkedHashMap<String, List<File>>();
        try
        {
            // loadPlugins is read as a static field (get with null); if it cannot be read or is
            // not a List, the map comes back empty.
            Field plugins = CoreModManager.class.getDeclaredField("loadPlugins");
            plugins.setAccessible(true);
            Object value = plugins.get(null);
            if (!(value instanceof List))
            {
                return sources;
            }
            Iterator<?> iterator = ((List<?>) value).iterator();
            while (iterator.hasNext())
            {
                Object wrapper = iterator.next();
                // The try is per wrapper, so one unreadable wrapper is skipped while later ones
                // are still processed.
                try
                {
                    if (wrapper == null) continue;
                    Field instance = wrapper.getClass().getDeclaredField("coreModInstance");
                    Field location = wrapper.getClass().getDeclaredField("location");
                    instance.setAccessible(true);
                    location.setAccessible(true);
                    Object plugin = instance.get(wrapper);
                    Object file = location.get(wrapper);
                    // A wrapper with no plugin instance or a location that is not a File adds
                    // nothing.
                    if (plugin == null || !(file instanceof File)) continue;
                    // If getModContainerClass returns null or a non-String, the coremod is left
                    // out of the map.
                    Object declared = plugin.getClass().getMethod("getModContainerClass").invoke(plugin);
                    if (!(declared instanceof String)) continue;
                    // Coremods naming the same class share one list; two wrappers declaring "a.B"
                    // give a two-file list in load order.
                    List<File> paths = sources.get(declared);
                    if (paths == null)
                    {
                        paths = new ArrayList<File>();
                        sources.put((String) declared, paths);
                    }
                    paths.add((File) file);
                }
                catch (ReflectiveOperationException ignored)
                {
                }
                catch (RuntimeException ignored)
                {
                }
                catch (LinkageError ignored)
                {
                }
            }
        }
        catch (ReflectiveOperationException ignored)
        {
        }
        catch (RuntimeException ignored)
        {
        }
        catch (LinkageError ignored)
        {
        }
        return sources;
    }

    static List<File> candidates(ModContainer container, Map<String, List<File>> sources)
    {
        // Injected containers are unwrapped one level before lookup; any other container is looked
        // up directly.
        return !(container instanceof InjectedModContainer) ? forContainer(container, sources) : inner(container, sources);
    }

    private static List<File> inner(ModContainer container, Map<String, List<File>> sources)
    {
        try
        {
            // A reflection failure or a wrapped value that is not a ModContainer gives an empty
            // list.
            Field wrapped = InjectedModContainer.class.getDeclaredField("wrappedContainer");
            wrapped.setAccessible(true);
            Object value = wrapped.get(container);
            return value instanceof ModContainer ? forContainer((ModContainer) value, sources) : Collections.<File>emptyList();
        }
        catch (ReflectiveOperationException ignored)
        {
            return Collections.emptyList();
        }
        catch (RuntimeException ignored)
        {
            return Collections.emptyList();
        }
        catch (LinkageError ignored)
        {
            return Collections.emptyList();
        }
    }

    private static List<File> forContainer(ModContainer container, Map<String, List<File>> sources)
    {
        // The key is the container's runtime class name; a hit returns the map's own list, not a
        // copy.
        List<File> paths = sources.get(container.getClass().getName());
        return paths == null ? Collections.<File>emptyList() : paths;
    }
}
