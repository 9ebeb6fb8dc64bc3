/*
 * Decides whether detection logs may be written, based on the config and on whether the running
 * server is dedicated; the debug check requires the normal check to pass as well.
 */
package com.bralelor.util;

import com.bralelor.config.AntiSkidConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;

public final class ServerLogPolicy {
    private ServerLogPolicy() {
    }

    public static boolean isDedicatedServer() {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        // With no server instance this returns false, so `canLogDetection` falls back to the
        // integrated-server setting.
        return server != null && server.func_71262_S();
    }

    public static boolean canLogDetection(AntiSkidConfig config) {
        if (config == null || !config.loggingEnabled) {
            return false;
        }
        // For example, with logging enabled on a dedicated server, only
        // `enableDedicatedServerDetectionLogs` matters; the integrated flag is ignored.
        return isDedicatedServer() ? config.enableDedicatedServerDetectionLogs : config.enableIntegratedServerDetectionLogs;
    }

    public static boolean canLogDetectionDebug(AntiSkidConfig config) {
        return canLogDetection(config) && config.enableDebugDetectionLogging;
    }
}
