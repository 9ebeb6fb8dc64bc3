// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the pre-initialization lifecycle event.
package net.minecraftforge.fml.common.event;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FMLPreInitializationEvent {
    private final String modId;
    private final File configFile;

    public FMLPreInitializationEvent(String modId, File configFile) {
        this.modId = modId;
        this.configFile = configFile;
    }

    /** A logger named after the mod id. */
    public Logger getModLog() { return LogManager.getLogger(modId); }

    /** config/<modid>.cfg in the game directory. */
    public File getSuggestedConfigurationFile() { return configFile; }
}
