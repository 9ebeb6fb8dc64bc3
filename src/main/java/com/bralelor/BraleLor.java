/*
 * Forge mod entry point that builds the server-side check components in lifecycle order and passes
 * them to each other. preInit resolves and migrates the config paths, loads the config and
 * installs the administrator guide. init needs that loaded config to build the violation and check
 * managers, registers the check manager on the FML event bus and lets the sided proxy set up the
 * client. Server start registers the command with those same instances, and server started and
 * stopping are forwarded to the check manager. The fields are only set inside these events, so the
 * getters return null before them.
 */
package com.bralelor;

import com.bralelor.check.CheckManager;
import com.bralelor.check.ClientHandshakeHandler;
import com.bralelor.command.CommandBraleLor;
import com.bralelor.config.AdministratorGuide;
import com.bralelor.config.AntiSkidConfig;
import com.bralelor.config.AntiSkidPaths;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.proxy.CommonProxy;
import com.bralelor.violation.ViolationManager;

import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;

import org.apache.logging.log4j.Logger;

/**
 * acceptableRemoteVersions "*" makes FML accept a remote side that has any version of this mod, or
 * none at all.
 */
@Mod(modid = BraleLor.MODID, name = "BraleLor", version = "1.0.6.1", acceptableRemoteVersions = "*")
public class BraleLor {
    public static final String MODID = "bralelor";

    @Mod.Instance(MODID)
    public static BraleLor instance;

    /**
     * FML injects ClientProxy on a physical client and CommonProxy on a dedicated server, so
     * initClient(config) runs the class that matches the side.
     */
    @SidedProxy(clientSide = "com.bralelor.proxy.ClientProxy", serverSide = "com.bralelor.proxy.CommonProxy")
    public static CommonProxy proxy;

    private Logger logger;
    private AntiSkidPaths paths;
    private AntiSkidConfig config;
    private ViolationManager violations;
    private CheckManager checks;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        logger = event.getModLog();
        paths = new AntiSkidPaths(event.getSuggestedConfigurationFile(), logger);
        // Migration runs before the config object is built and loaded, so load() reads the file as
        // it is after migration.
        paths.migrateMainConfig(event.getSuggestedConfigurationFile());
        config = new AntiSkidConfig(paths, logger);
        config.load();
        // The legacy policy names come from the loaded config, so this loop has to follow
        // config.load().
        for (String name : new String[] {config.approvedModHashesFile, config.platformComponentsFile,
                config.requiredModsFile, config.bannedModsFile, config.managedPathsFile}) {
            paths.migrateLegacyPolicy(name);
        }
        AdministratorGuide.installIfMissing(paths.administratorGuide(), logger);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        AntiSkidNetwork.init();
        violations = new ViolationManager(config, logger);
        checks = new CheckManager(config, violations, logger);
        // CheckManager gets its events only through this registration on FML's bus.
        FMLCommonHandler.instance().bus().register(checks);
        proxy.initClient(config);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // The command shares the config, violations and checks instances built in init, so it must
        // not run before init.
        event.registerServerCommand(new CommandBraleLor(config, violations, checks));
    }

    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event) {
        checks.onServerStarted(FMLCommonHandler.instance().getMinecraftServerInstance());
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        checks.onServerStopping();
    }

    public Logger getLogger() { return logger; }

    public CommonProxy getProxy() { return proxy; }

    public AntiSkidConfig getConfig() { return config; }

    public AntiSkidPaths getPaths() { return paths; }

    public CheckManager getChecks() { return checks; }

    public ClientHandshakeHandler getClientHandshakeHandler() {
        // This returns null until init has built the CheckManager.
        return checks == null ? null : checks.getClientHandshakeHandler();
    }
}
