package com.bralelor.client;

import com.bralelor.BraleLor;
import com.bralelor.client.modlist.ClientModlistScanner;
import com.bralelor.config.AntiSkidConfig;
import com.bralelor.network.AntiSkidNetwork;
import com.bralelor.shared.ClientDetectionReport;
import com.bralelor.shared.platform.VerificationWorkers;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class ClientIntegrityScanner
{
    private static final int STARTUP_DELAY_TICKS = 100;
    private static final int DELAYED_SCAN_TICKS = 1200;
    private static final int DEFAULT_HEARTBEAT_SECONDS = 15 * 60;
    private static final int QUICK_HANDLER_CHECK_TICKS = 400;
    private static final String[] ANTISKID_CLASSES = new String[]
    {
            "com.bralelor.BraleLor",
            "com.bralelor.network.AntiSkidNetwork",
            "com.bralelor.client.ClientIntegrityScanner",
            "com.bralelor.client.ClientIntegrityIndicators",
            "com.bralelor.client.ForbiddenRuntimeIndicator",
            "com.bralelor.shared.ClientDetectionReport"
    };

    private static final String[] CRITICAL_MINECRAFT_CLASSES = new String[]
    {
            "net.minecraft.client.Minecraft",
            "net.minecraft.client.network.NetHandlerPlayClient",
            "net.minecraft.network.NetworkManager",
            "net.minecraft.client.gui.GuiMainMenu",
            "net.minecraft.client.entity.EntityPlayerSP"
    };

    private final AntiSkidConfig config;
    private final ClientIntegrityIndicators artifacts = new ClientIntegrityIndicators();
    private final ForbiddenRuntimeIndicator registryCheck = new ForbiddenRuntimeIndicator(artifacts);
    private final Map<String, Long> baselineHashes = new HashMap<String, Long>();
    private final Set<String> baselinePacketHandlers = new HashSet<String>();
    private final Set<String> previousDetails = new HashSet<String>();
    private final Set<String> observedRuntimePacketHandlers = new HashSet<String>();
    private Future<byte[]> resourceTask;
    private byte[] preparedRuntime;
    private Object runtimeConnection;
    private int ticks;
    private boolean startupScanDone;
    private boolean delayedScanDone;
    private boolean pendingHandshakeScan;
    private boolean baselinesReady;
    private int heartbeatIntervalTicks;
    private int nextHeartbeatTick;
    private int lastQuickHandlerCheckTick;
    private long challenge;
    private int lastScore;

    public ClientIntegrityScanner(AntiSkidConfig config)
    {
        this.config = config;
        this.setHeartbeatIntervalSeconds(config.clientIntegrityHeartbeatEnabled ? config.clientIntegrityHeartbeatIntervalSeconds : 0);
    }

    public void setChallenge(long challenge, int heartbeatIntervalSeconds)
    {
        Object current = Minecraft.func_71410_x().func_147114_u();
        if (this.runtimeConnection != current || this.challenge != challenge)
        {
            if (this.resourceTask != null) this.resourceTask.cancel(true);
            this.resourceTask = null; this.preparedRuntime = null;
        }
        this.runtimeConnection = current;
        this.challenge = challenge;
        this.setHeartbeatIntervalSeconds(heartbeatIntervalSeconds);
        this.pendingHandshakeScan = true;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END || Minecraft.func_71410_x() == null)
        {
            return;
        }

        ClientModlistScanner.tick();

        // A new connection resets all pending work and scan phases.
        Object currentConnection = Minecraft.func_71410_x().func_147114_u();
        if (currentConnection != this.runtimeConnection)
        {
            this.runtimeConnection = currentConnection;
            if (this.resourceTask != null)
            {
                this.resourceTask.cancel(true);
            }
            this.resourceTask = null;
            this.preparedRuntime = null;
            this.pendingHandshakeScan = false;
            this.startupScanDone = false;
            this.delayedScanDone = false;
            this.ticks = 0;
            this.lastQuickHandlerCheckTick = 0;
        }

        try
        {
            if (this.resourceTask != null && this.resourceTask.isDone()
                    && this.preparedRuntime == null)
            {
                this.preparedRuntime = this.resourceTask.get();
            }

            if (this.preparedRuntime != null
                    && AntiSkidNetwork.sendEncodedRuntimeResponse(this.preparedRuntime))
            {
                this.resourceTask = null;
                this.preparedRuntime = null;
            }
        }
        catch (Exception failure)
        {
            this.resourceTask = null;
            this.preparedRuntime = null;
            BraleLor.instance.getLogger().warn("Runtime resource verification failed", failure);
        }

        this.ticks++;

        if (this.pendingHandshakeScan)
        {
            this.pendingHandshakeScan = false;
            this.runScanAndReport("handshake");
            this.scheduleNextHeartbeat();
        }

        if (!this.startupScanDone && this.ticks >= STARTUP_DELAY_TICKS)
        {
            this.startupScanDone = true;
            this.runScanAndReport("startup");
            this.scheduleNextHeartbeat();
        }
        else if (!this.delayedScanDone && this.ticks >= DELAYED_SCAN_TICKS)
        {
            this.delayedScanDone = true;
            this.runScanAndReport("delayed");
            this.scheduleNextHeartbeat();
        }
        else if (this.heartbeatIntervalTicks > 0 && this.nextHeartbeatTick > 0 && this.ticks >= this.nextHeartbeatTick)
        {
            this.runScanAndReport("heartbeat");
            this.scheduleNextHeartbeat();
        }

        if (this.baselinesReady && this.ticks - this.lastQuickHandlerCheckTick >= QUICK_HANDLER_CHECK_TICKS)
        {
            this.lastQuickHandlerCheckTick = this.ticks;
            if (this.hasNewRuntimePacketHandler())
            {
                this.runScanAndReport("runtime-change");
                this.scheduleNextHeartbeat();
            }
        }
    }

    private boolean hasNewRuntimePacketHandler()
    {
        try
        {
            if (Minecraft.func_71410_x().func_147114_u() == null || Minecraft.func_71410_x().func_147114_u().func_147298_b() == null)
            {
                return false;
            }

            boolean changed = false;
            for (String name : Minecraft.func_71410_x().func_147114_u().func_147298_b().channel().pipeline().names())
            {
                Object handler = Minecraft.func_71410_x().func_147114_u().func_147298_b().channel().pipeline().get(name);
                String className = handler == null ? "" : handler.getClass().getName();
                String entry = name + " class=" + className;
                if (!this.baselinePacketHandlers.contains(entry) && !this.observedRuntimePacketHandlers.contains(entry))
                {
                    this.observedRuntimePacketHandlers.add(entry);
                    changed = true;
                }
            }
            return changed;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private ClientDetectionReport scanResources(String phase, long nonce, int capturedScore, List<String> details)
    {
        if (!this.config.enableClientIntegrityScanner)
        {
            return ClientDetectionReport.cleanReport(nonce);
        }

        int score = capturedScore;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
        {
            loader = ClientIntegrityScanner.class.getClassLoader();
        }

        if (this.config.clientArtifactDetection)
        {
            score += this.scanKnownClasses(loader, details);
        }

        score += this.scanClassIntegrity(loader, details);

        String summary = score > 0 ? "hostile client artifacts detected during " + phase : "clean " + phase + " scan";
        if (this.config.debugClientScanner && BraleLor.instance != null && BraleLor.instance.getLogger() != null)
        {
            BraleLor.instance.getLogger().info("BraleLor client scan phase=" + phase + " score=" + score + " details=" + details);
        }
        this.lastScore = score;
        this.previousDetails.clear();
        this.previousDetails.addAll(details);
        return new ClientDetectionReport(2, nonce, score, summary, details);
    }

    private void setHeartbeatIntervalSeconds(int seconds)
    {
        if (!this.config.clientIntegrityHeartbeatEnabled || seconds <= 0)
        {
            this.heartbeatIntervalTicks = 0;
            this.nextHeartbeatTick = 0;
            return;
        }
        this.heartbeatIntervalTicks = Math.max(60, seconds) * 20;
        if (this.heartbeatIntervalTicks <= 0) this.heartbeatIntervalTicks = DEFAULT_HEARTBEAT_SECONDS * 20;
        this.scheduleNextHeartbeat();
    }

    private void scheduleNextHeartbeat()
    {
        if (this.heartbeatIntervalTicks > 0)
            this.nextHeartbeatTick = this.ticks + this.heartbeatIntervalTicks;
    }

    private void runScanAndReport(final String phase)
    {
        if (this.runtimeConnection == null || this.resourceTask != null && !this.resourceTask.isDone()) return;
        final long nonce = this.challenge;
        final List<String> details = new ArrayList<String>();
        int score = 0;

        if (this.config.enableClientIntegrityScanner && this.config.clientRuntimeRegistryDetection)
        {
            score += this.safeRegistryScan(ClientIntegrityScanner.class.getClassLoader(), details);
        }

        if (this.config.enableClientIntegrityScanner && this.config.clientChannelIndicatorDetection)
        {
            score += this.safeChannelScan(details);
        }

        final int capturedScore = score;
        try
        {
            // Resource hashing runs off the client thread; the result is sent on a later tick.
            this.resourceTask = VerificationWorkers.resources(
                    new Callable<byte[]>()
            {
                @Override public byte[] call()
                {
                    return AntiSkidNetwork.encodeRuntimeResponse(ClientIntegrityScanner.this.scanResources(phase, nonce, capturedScore, details));
                }
            });
        }
        catch (RejectedExecutionException full)
        {
            BraleLor.instance.getLogger().warn("Runtime verification queue is full; server deadline remains authoritative");
        }
    }

    private long elapsedMillis(long started)
    {
        return (System.nanoTime() - started) / 1000000L;
    }

    private int scanKnownClasses(ClassLoader loader, List<String> details)
    {
        int hits = 0;
        for (String className : ClientIntegrityIndicators.FORBIDDEN_CLASSES)
        {
            if (this.artifacts.isAllowed(className)) continue;
            try
            {
                String resource = className.replace('.', '/') + ".class";
                URL url = loader.getResource(resource);
                if (url != null || Class.forName(className, false, loader) != null)
                {
                    hits++;
                    this.addDetail(details, "forbidden client component visible: " + className);
                }
            }
            catch (Throwable ignored)
            {
            }
        }

        return hits > 0 ? Math.max(6, hits) : 0;
    }

    private int safeRegistryScan(ClassLoader loader, List<String> details)
    {
        try
        {
            return this.registryCheck.inspect(loader, details);
        }
        catch (Throwable t)
        {
            if (this.config.debugClientScanner)
            {
                this.addDetail(details, "registry scan failed safely: " + t.getClass().getSimpleName());
            }
            return 0;
        }
    }

    private int scanClassIntegrity(ClassLoader loader, List<String> details)
    {
        int score = 0;
        score += this.scanClassGroup(loader, ANTISKID_CLASSES, "bralelor", details);
        score += this.scanClassGroup(loader, CRITICAL_MINECRAFT_CLASSES, "minecraft", details);
        return score;
    }

    private int scanClassGroup(ClassLoader loader, String[] classes, String group, List<String> details)
    {
        int score = 0;
        for (String className : classes)
        {
            Long hash = this.classResourceHash(loader, className);
            if (hash == null)
            {
                if (!this.isClassVisible(loader, className))
                {
                    this.addDetail(details, "missing " + group + " class/resource: " + className);
                    if ("bralelor".equals(group)) score += 4;
                }
                else if (this.config.debugClientScanner)
                {
                    this.addDetail(details, "unable to hash visible " + group + " class resource: " + className);
                }
                continue;
            }

            Long baseline = this.baselineHashes.get(className);
            if (baseline == null)
            {
                this.baselineHashes.put(className, hash);
                continue;
            }

            if (!baseline.equals(hash))
            {
                this.addDetail(details, "runtime integrity failure: " + group + " class hash changed " + className);
                score += "bralelor".equals(group) ? 6 : 4;
            }
        }

        return score;
    }

    private boolean isClassVisible(ClassLoader loader, String className)
    {
        try
        {
            Class.forName(className, false, loader);
            return true;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private Long classResourceHash(ClassLoader loader, String className)
    {
        InputStream input = null;
        try
        {
            String resource = className.replace('.', '/') + ".class";
            input = loader.getResourceAsStream(resource);
            if (input == null) input = ClassLoader.getSystemResourceAsStream(resource);
            if (input == null) return null;
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0)
            {
                if (read > 0)
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new CancellationException();
                    }
                    crc.update(buffer, 0, read);
                }
            }
            return crc.getValue();
        }
        catch (Throwable ignored)
        {
            return null;
        }
        finally
        {
            if (input != null)
            {
                try { input.close(); } catch (Throwable ignored) { }
            }
        }
    }

    private int safeMenuTamperScan(List<String> details)
    {
        try
        {
            if (Minecraft.func_71410_x().field_71462_r == null)
            {
                return 0;
            }

            String screenClass = Minecraft.func_71410_x().field_71462_r.getClass().getName();
            if (!"net.minecraft.client.gui.GuiMainMenu".equals(screenClass))
            {
                return 0;
            }

            for (Field field : Minecraft.func_71410_x().field_71462_r.getClass().getDeclaredFields())
            {
                if (field.getType() != String.class) continue;
                field.setAccessible(true);
                Object value = field.get(Minecraft.func_71410_x().field_71462_r);
                if (value instanceof String && this.isKnownIntegritySplash((String) value))
                {
                    this.addDetail(details, "known forbidden client main menu splash text visible");
                    return 2;
                }
            }
        }
        catch (Throwable t)
        {
            if (this.config.debugClientScanner)
            {
                this.addDetail(details, "menu tamper scan failed safely: " + t.getClass().getSimpleName());
            }
        }

        return 0;
    }

    private int safeWindowTitleScan(List<String> details)
    {
        try
        {
            Class<?> display = Class.forName("org.lwjgl.opengl.Display");
            Method method = display.getMethod("getTitle");
            Object title = method.invoke(null);
            if (!(title instanceof String) || !this.containsSuspiciousClientToken((String) title))
            {
                return 0;
            }

            this.addDetail(details, "suspicious modified window title=" + this.safe((String) title));
            return 2;
        }
        catch (Throwable t)
        {
            if (this.config.debugClientScanner)
            {
                this.addDetail(details, "window title scan failed safely: " + t.getClass().getSimpleName());
            }
            return 0;
        }
    }

    private boolean isKnownIntegritySplash(String value)
    {
        return value.indexOf("vk.com/forgefuck") >= 0
                || value.indexOf("LiteLoader Fuck Team") >= 0
                || value.indexOf("LUASUCC") >= 0
                || value.indexOf("EHacks") >= 0
                || value.indexOf("ВАМ БАН") >= 0
                || value.indexOf("МАЙНКРАФТ") >= 0;
    }

    private int safeChannelScan(List<String> details)
    {
        try
        {
            if (Minecraft.func_71410_x().func_147114_u() == null || Minecraft.func_71410_x().func_147114_u().func_147298_b() == null)
            {
                return 0;
            }

            int score = 0;
            Set<String> current = new HashSet<String>();
            for (String name : Minecraft.func_71410_x().func_147114_u().func_147298_b().channel().pipeline().names())
            {
                Object handler = Minecraft.func_71410_x().func_147114_u().func_147298_b().channel().pipeline().get(name);
                String className = handler == null ? "" : handler.getClass().getName();
                String entry = name + " class=" + className;
                String lower = entry.toLowerCase(Locale.ROOT);
                current.add(entry);
                if (lower.indexOf("xeno") >= 0 || lower.indexOf("forgefuck") >= 0)
                {
                    score += 2;
                    if (className.indexOf("forgefuck.team.xenobyte.handlers.PacketHandler") >= 0)
                    {
                        this.addDetail(details, "injected client component detected: " + entry);
                    }
                    else
                    {
                        this.addDetail(details, "xenobyte_runtime_handler visible: " + entry);
                    }
                }
                else if (this.containsSuspiciousClientToken(entry))
                {
                    score++;
                    this.addDetail(details, "suspicious network handler visible: " + entry);
                }

                if (this.baselinesReady && !this.baselinePacketHandlers.contains(entry))
                {
                    this.addDetail(details, "new packet handler since startup: " + entry);
                    if (lower.indexOf("xeno") >= 0 || lower.indexOf("forgefuck") >= 0)
                    {
                        score += 3;
                    }
                }
            }

            // The first non-empty pipeline seen becomes the baseline for later scans.
            if (!this.baselinesReady && !current.isEmpty())
            {
                this.baselinePacketHandlers.clear();
                this.baselinePacketHandlers.addAll(current);
                this.baselinesReady = true;
            }

            return score;
        }
        catch (Throwable t)
        {
            if (this.config.debugClientScanner)
            {
                this.addDetail(details, "channel scan failed safely: " + t.getClass().getSimpleName());
            }
            return 0;
        }
    }

    private int safeEventBusScan(List<String> details)
    {
        int score = 0;
        try
        {
            score += this.inspectEventBusObject("FML event bus", FMLCommonHandler.instance().bus(), details);
        }
        catch (Throwable t)
        {
            if (this.config.debugClientScanner) this.addDetail(details, "FML event bus scan failed safely: " + t.getClass().getSimpleName());
        }

        try
        {
            score += this.inspectEventBusObject("MinecraftForge event bus", MinecraftForge.EVENT_BUS, details);
        }
        catch (Throwable t)
        {
            if (this.config.debugClientScanner) this.addDetail(details, "Forge event bus scan failed safely: " + t.getClass().getSimpleName());
        }

        return Math.min(score, 4);
    }

    private int inspectEventBusObject(String label, Object root, List<String> details)
    {
        if (root == null) return 0;
        int hits = 0;
        Set<Object> visited = new HashSet<Object>();
        List<Object> queue = new ArrayList<Object>();
        queue.add(root);
        for (int index = 0; index < queue.size() && index < 80; index++)
        {
            Object value = queue.get(index);
            if (value == null || visited.contains(value)) continue;
            visited.add(value);

            String className = value.getClass().getName();
            if (this.containsSuspiciousClientToken(className))
            {
                hits++;
                this.addDetail(details, "suspicious event bus registration on " + label + ": " + className);
            }

            this.enqueueChildren(value, queue);
        }
        return hits > 0 ? Math.min(2, hits) : 0;
    }

    private void enqueueChildren(Object value, List<Object> queue)
    {
        if (value instanceof String || value instanceof Number || value instanceof Enum || value instanceof Class)
        {
            return;
        }

        if (value instanceof Map)
        {
            queue.addAll(((Map<?, ?>) value).keySet());
            queue.addAll(((Map<?, ?>) value).values());
            return;
        }

        if (value instanceof Collection)
        {
            queue.addAll((Collection<?>) value);
            return;
        }

        Class<?> type = value.getClass();
        if (type.isArray())
        {
            int length = Math.min(Array.getLength(value), 64);
            for (int i = 0; i < length; i++) queue.add(Array.get(value, i));
            return;
        }

        for (Field field : type.getDeclaredFields())
        {
            if (queue.size() > 160) return;
            try
            {
                field.setAccessible(true);
                Object child = field.get(value);
                if (child != null && this.shouldInspectChild(child))
                {
                    queue.add(child);
                }
            }
            catch (Throwable ignored) { }
        }
    }

    private boolean shouldInspectChild(Object child)
    {
        if (child instanceof String || child instanceof Number || child instanceof Enum || child instanceof Class)
        {
            return false;
        }
        String name = child.getClass().getName();
        return name.startsWith("cpw.") || name.startsWith("net.minecraftforge.") || name.startsWith("java.util.")
                || name.indexOf("xeno") >= 0 || name.indexOf("forgefuck") >= 0;
    }

    private int scoreStateChanges(List<String> details, int currentScore)
    {
        int score = 0;
        if (this.lastScore == 0 && currentScore > 0)
        {
            this.addDetail(details, "previously clean client became modified at runtime");
            score++;
        }

        for (String detail : new ArrayList<String>(details))
        {
            if (!this.previousDetails.contains(detail) && this.previousDetails.size() > 0 && this.containsSuspiciousClientToken(detail))
            {
                this.addDetail(details, "new suspicious detection since previous report: " + detail);
                score++;
            }
        }

        return Math.min(score, 3);
    }

    private boolean containsSuspiciousClientToken(String value)
    {
        if (value == null) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.indexOf("xeno") >= 0
                || lower.indexOf("forgefuck") >= 0
                || lower.indexOf("xray") >= 0
                || lower.indexOf("killaura") >= 0
                || lower.indexOf("packetprotector") >= 0
                || lower.indexOf("fakecreative") >= 0
                || lower.indexOf("javainjector") >= 0
                || lower.indexOf("dll") >= 0;
    }

    private void addDetail(List<String> details, String detail)
    {
        if (details.size() < 32) details.add(detail);
    }

    private String safe(String value)
    {
        return value.replace('\n', ' ').replace('\r', ' ').replace('\u0000', '|');
    }

}
