/*
 * Runs a challenge and response integrity check between client and server over two Forge simple
 * channels. The server sends runtime and modlist challenges, the client answers with encoded
 * reports, and a second channel carries the server's verdict back, tagged with a nonce.
 * Client-side handlers pass work to the proxy's executor, but only for the current connection.
 * Server-side handlers schedule work on the server and drop messages whose player no longer
 * matches the sending handler. Large modlist responses can arrive as fragments, which are
 * reassembled per player in one shared map that callers must clear or expire. init must run first;
 * until then, send methods skip or return false.
 */
package com.bralelor.network;

import com.bralelor.BraleLor;
import com.bralelor.shared.ClientDetectionReport;
import com.bralelor.shared.managed.ManagedPathPolicy;
import com.bralelor.shared.modlist.ModlistReport;
import com.bralelor.shared.protocol.FragmentTransport;
import com.bralelor.shared.protocol.IntegrityProtocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public class AntiSkidNetwork {
    /**
     * Name of the challenge and report channel. The verdict travels on the separate channel
     * registered in init.
     */
    public static final String CHANNEL = "ASC|HS";
    /** Trailer on the modlist challenge telling the client that fragmented responses are accepted. */
    private static final int FRAMED_RESPONSE = 0x4153_4346;
    private static SimpleNetworkWrapper wrapper;
    private static SimpleNetworkWrapper statusChannel;
    /**
     * Per-player reassemblers, keyed by object identity rather than equals. An entry is created on
     * a player's first frame and removed on completion, on any error, by clearFrames, or when
     * expireFrames finds nothing pending.
     */
    private static final Map<EntityPlayerMP, FragmentTransport> FRAMES =
            new IdentityHashMap<EntityPlayerMP, FragmentTransport>();

    /**
     * The discriminator byte selects the message class on each channel, so both ends must register
     * the same ids. Each channel counts from 0 on its own, and the side argument names the side
     * that receives the message.
     */
    public static void init() {
        statusChannel = NetworkRegistry.INSTANCE.newSimpleChannel("ASC|VS");
        statusChannel.registerMessage(VerificationResultHandler.class, VerificationResultMessage.class, 0, Side.CLIENT);
        wrapper = NetworkRegistry.INSTANCE.newSimpleChannel(CHANNEL);
        wrapper.registerMessage(ChallengeHandler.class, ChallengeMessage.class, 0, Side.CLIENT);
        wrapper.registerMessage(ReportHandler.class, ReportMessage.class, 1, Side.SERVER);
        wrapper.registerMessage(ModlistChallengeHandler.class, ModlistChallengeMessage.class, 2, Side.CLIENT);
        wrapper.registerMessage(ModlistResponseHandler.class, ModlistResponseMessage.class, 3, Side.SERVER);
        wrapper.registerMessage(FramedResponseHandler.class, FramedResponse.class, 4, Side.SERVER);
    }

    /**
     * Does nothing before init. The nonce lets the client match the verdict to the challenge it
     * answered.
     */
    public static void sendVerificationResult(EntityPlayerMP player, long nonce, boolean accepted) {
        if (statusChannel != null) statusChannel.sendTo(new VerificationResultMessage(nonce, accepted), player);
    }

    public static class VerificationResultMessage implements IMessage {
        long nonce; boolean accepted;
        public VerificationResultMessage() {}
        VerificationResultMessage(long nonce, boolean accepted) { this.nonce = nonce; this.accepted = accepted; }
        public void fromBytes(ByteBuf buffer) {
            nonce = buffer.readLong(); int value = buffer.readUnsignedByte();
            // The wire form is an 8-byte nonce followed by one byte. Any byte other than 0 or 1,
            // or any data left after it, makes decoding throw.
            if (value > 1 || buffer.isReadable()) throw new IllegalArgumentException("invalid verification result");
            accepted = value == 1;
        }
        public void toBytes(ByteBuf buffer) { buffer.writeLong(nonce); buffer.writeByte(accepted ? 1 : 0); }
    }

    public static class VerificationResultHandler implements IMessageHandler<VerificationResultMessage, IMessage> {
        public IMessage onMessage(final VerificationResultMessage result, final MessageContext ctx) {
            // Forge calls handlers on the network thread, so the verdict is applied through the
            // proxy's executor. A verdict for a connection that is no longer current is ignored.
            BraleLor.instance.getProxy().executeClient(new Runnable() { public void run() {
                if (BraleLor.instance.getProxy().currentConnection(ctx.getClientHandler()))
                    BraleLor.instance.getProxy().handleVerificationResult(result.nonce, result.accepted);
            }});
            // None of the handlers send a reply message.
            return null;
        }
    }

    public static void sendChallenge(EntityPlayerMP player, long challenge, int heartbeatIntervalSeconds) {
        // The protocol version is fixed at 2 for every challenge sent from here.
        if (wrapper != null && player != null) wrapper.sendTo(new ChallengeMessage(2, challenge, heartbeatIntervalSeconds), player);
    }

    public static void sendReport(ClientDetectionReport report) {
        if (wrapper != null && report != null) wrapper.sendToServer(new ReportMessage(report));
    }

    public static void sendModlistChallenge(EntityPlayerMP player, long nonce, int timeoutTicks, List<ManagedPathPolicy> managedPaths) {
        if (wrapper != null && player != null) wrapper.sendTo(new ModlistChallengeMessage(nonce, timeoutTicks, managedPaths), player);
    }

    public static void sendModlistResponse(ModlistReport report) {
        if (wrapper != null && report != null) wrapper.sendToServer(new ModlistResponseMessage(report));
    }

    /**
     * Serializes into a temporary heap buffer and copies the readable bytes into a plain array.
     * The buffer is released even if writing throws.
     */
    public static byte[] encodeRuntimeResponse(ClientDetectionReport report) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            IntegrityProtocol.writeRuntimeReport(new LegacyWireBuffer(buffer), report);
            byte[] encoded = new byte[buffer.readableBytes()];
            buffer.readBytes(encoded);
            return encoded;
        } finally { buffer.release(); }
    }

    /**
     * Sends previously encoded bytes unchanged. Returns false without sending before init, or when
     * the proxy reports that verification is not writable.
     */
    public static boolean sendEncodedRuntimeResponse(byte[] encoded) {
        if (wrapper == null || !BraleLor.instance.getProxy().verificationWritable()) return false;
        ReportMessage message = new ReportMessage(); message.encoded = encoded;
        wrapper.sendToServer(message); return true;
    }

    public static byte[] encodeModlistResponse(ModlistReport report) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            IntegrityProtocol.writeManifest(new LegacyWireBuffer(buffer), report);
            // The size is checked before copying, so an oversize manifest throws instead of
            // returning bytes.
            if (buffer.readableBytes() > IntegrityProtocol.MAX_MANIFEST)
                throw new IllegalArgumentException("Manifest exceeds transport bound");
            byte[] encoded = new byte[buffer.readableBytes()]; buffer.readBytes(encoded); return encoded;
        } finally { buffer.release(); }
    }

    /**
     * In framed mode the whole array goes out as one FramedResponse, so it has to be a single
     * fragment that the server's size window accepts. In legacy mode, arrays of 32766 bytes or
     * more throw instead of being sent.
     */
    public static boolean sendEncodedModlistResponse(byte[] encoded, boolean framed) {
        if (wrapper == null || !BraleLor.instance.getProxy().verificationWritable()) return false;
        if (framed) {
            FramedResponse message = new FramedResponse(); message.bytes = encoded;
            wrapper.sendToServer(message);
        } else {
            if (encoded.length >= 32766) throw new IllegalArgumentException("Server does not advertise framing; manifest exceeds legacy packet limit");
            ModlistResponseMessage message = new ModlistResponseMessage(); message.encoded = encoded;
            wrapper.sendToServer(message);
        }
        return true;
    }

    public static class FramedResponse implements IMessage {
        public byte[] bytes;
        public void fromBytes(ByteBuf buffer) {
            int readable = buffer.readableBytes();
            // A payload shorter than HEADER, or longer than HEADER plus CHUNK, does not throw
            // here. It decodes to an empty array, and FragmentTransport.accept then handles it
            // like any other frame.
            if (readable < FragmentTransport.HEADER || readable > FragmentTransport.HEADER + FragmentTransport.CHUNK) { bytes = new byte[0]; return; }
            bytes = new byte[readable]; buffer.readBytes(bytes);
        }
        public void toBytes(ByteBuf buffer) { buffer.writeBytes(bytes); }
    }

    public static class FramedResponseHandler implements IMessageHandler<FramedResponse, IMessage> {
        public IMessage onMessage(final FramedResponse message, final MessageContext ctx) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            // The work is handed to server.func_152344_a. The frame is used only if the player's
            // field_71135_a is still this same handler and the player is in the list returned by
            // func_184103_al().func_181057_v().
            server.func_152344_a(new Runnable() { public void run() {
                if (ctx.getServerHandler().field_147369_b.field_71135_a == ctx.getServerHandler()
                        && FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al().func_181057_v().contains(ctx.getServerHandler().field_147369_b))
                    acceptFrame(ctx.getServerHandler().field_147369_b, message.bytes);
            }});
            return null;
        }
    }

    /**
     * Feeds one fragment to the player's reassembler, creating it on demand. A null result means
     * more fragments are still needed. A complete array is removed from the map first and then
     * decoded, and it must be consumed exactly. Any RuntimeException discards the player's state
     * and reports an invalid response; this covers reassembly, decoding, trailing data, and errors
     * thrown by handleModlistResponse itself.
     */
    private static void acceptFrame(EntityPlayerMP player, byte[] bytes) {
        FragmentTransport reassembler = FRAMES.get(player);
        if (reassembler == null) { reassembler = new FragmentTransport(); FRAMES.put(player, reassembler); }
        try {
            // The timeout is the challenge timeout converted from ticks at 50 ms each. For
            // example, 200 ticks gives 10000 ms.
            byte[] assembled = reassembler.accept(bytes, System.currentTimeMillis(), BraleLor.instance.getConfig().modlistChallengeTimeoutTicks * 50L);
            if (assembled == null) return; FRAMES.remove(player);
            ByteBuf buffer = Unpooled.wrappedBuffer(assembled);
            try { ModlistReport report = IntegrityProtocol.readManifest(new LegacyWireBuffer(buffer));
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing manifest data");
                BraleLor.instance.getChecks().handleModlistResponse(player, report);
            } finally { buffer.release(); }
        } catch (RuntimeException invalid) { FRAMES.remove(player); BraleLor.instance.getChecks().handleInvalidModlistResponse(player); }
    }

    /**
     * Drops one player's partial frames. The no-argument overload below drops every player's
     * state.
     */
    public static void clearFrames(EntityPlayerMP player) { FRAMES.remove(player); }
    public static void clearFrames() { FRAMES.clear(); }
    /**
     * Each reassembler first expires old fragments against the current time. It is then removed if
     * nothing is pending, so idle entries do not stay until that player's next frame.
     */
    public static void expireFrames() {
        Iterator<FragmentTransport> iterator = FRAMES.values().iterator();
        while (iterator.hasNext()) { FragmentTransport reassembler = iterator.next(); reassembler.expire(System.currentTimeMillis()); if (!reassembler.pending()) iterator.remove(); }
    }

    public static class ModlistChallengeMessage extends IntegrityProtocol.ManifestChallenge implements IMessage {
        public boolean framedResponse;
        public ModlistChallengeMessage() {}
        public ModlistChallengeMessage(long nonce, int timeoutTicks, List<ManagedPathPolicy> managedPaths) { super(nonce, timeoutTicks, managedPaths); }
        /**
         * The trailer is optional. Only a body followed by exactly four bytes equal to
         * FRAMED_RESPONSE sets framedResponse. A missing trailer, extra bytes, or a different
         * value leave it false, so a sender that omits it is treated as not accepting fragments.
         */
        public void fromBytes(ByteBuf buffer) { IntegrityProtocol.readManifestChallenge(new LegacyWireBuffer(buffer), this); framedResponse = buffer.readableBytes() == 4 && buffer.readInt() == FRAMED_RESPONSE; }
        public void toBytes(ByteBuf buffer) { IntegrityProtocol.writeManifestChallenge(new LegacyWireBuffer(buffer), this); buffer.writeInt(FRAMED_RESPONSE); }
    }

    public static class ModlistResponseMessage implements IMessage {
        /**
         * When set, encoded is written verbatim instead of serializing report again.
         */
        public ModlistReport report; private byte[] encoded;
        public ModlistResponseMessage() {}
        public ModlistResponseMessage(ModlistReport report) { this.report = report; }

        /**
         * Malformed input or unread trailing bytes leave report null instead of throwing. The
         * handler still runs in that case and passes null on to handleModlistResponse.
         */
        public void fromBytes(ByteBuf buffer) {
            try {
                report = IntegrityProtocol.readManifest(new LegacyWireBuffer(buffer));
                if (buffer.isReadable()) report = null;
            } catch (RuntimeException malformed) { report = null; }
        }

        public void toBytes(ByteBuf buffer) {
            if (encoded != null) buffer.writeBytes(encoded);
            else IntegrityProtocol.writeManifest(new LegacyWireBuffer(buffer), report);
        }
    }

    public static class ModlistChallengeHandler implements IMessageHandler<ModlistChallengeMessage, IMessage> {
        public IMessage onMessage(final ModlistChallengeMessage message, final MessageContext ctx) {
            // Returns quietly if the mod instance or proxy is not ready. Otherwise it uses the
            // same current-connection guard as the verification handler.
            if (BraleLor.instance != null && BraleLor.instance.getProxy() != null) {
                BraleLor.instance.getProxy().executeClient(new Runnable() { public void run() {
                    if (!BraleLor.instance.getProxy().currentConnection(ctx.getClientHandler())) return;
                    BraleLor.instance.getProxy().handleModlistChallenge(message.formatVersion, message.nonce, message.timeoutTicks, message.managedPaths, message.framedResponse);
                }});
            }
            return null;
        }
    }

    public static class ModlistResponseHandler implements IMessageHandler<ModlistResponseMessage, IMessage> {
        public IMessage onMessage(final ModlistResponseMessage message, final MessageContext ctx) {
            // Uses the same handler-ownership and list-membership check as FramedResponseHandler.
            // Here the report comes from a single legacy packet and may be null.
            if (BraleLor.instance != null && BraleLor.instance.getChecks() != null && ctx.getServerHandler() != null) {
                MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
                server.func_152344_a(new Runnable() { public void run() {
                    if (ctx.getServerHandler().field_147369_b.field_71135_a != ctx.getServerHandler()
                            || !FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al().func_181057_v().contains(ctx.getServerHandler().field_147369_b)) return;
                    BraleLor.instance.getChecks().handleModlistResponse(ctx.getServerHandler().field_147369_b, message.report);
                }});
            }
            return null;
        }
    }

    public static class ChallengeMessage extends IntegrityProtocol.RuntimeChallenge implements IMessage {
        public ChallengeMessage() {}
        public ChallengeMessage(int protocolVersion, long challenge, int heartbeatIntervalSeconds) { super(protocolVersion, challenge, heartbeatIntervalSeconds); }

        /**
         * The field layout and all validation come from IntegrityProtocol's runtime challenge
         * reader and writer.
         */
        public void fromBytes(ByteBuf buffer) {
            IntegrityProtocol.readRuntimeChallenge(new LegacyWireBuffer(buffer), this);
        }

        public void toBytes(ByteBuf buffer) {
            IntegrityProtocol.writeRuntimeChallenge(new LegacyWireBuffer(buffer), this);
        }
    }

    public static class ReportMessage implements IMessage {
        public ClientDetectionReport report; private byte[] encoded;
        public ReportMessage() {}
        public ReportMessage(ClientDetectionReport report) { this.report = report; }

        /**
         * Follows the same rule as ModlistResponseMessage: decoding failures and trailing bytes
         * yield a null report, which handleReport then receives.
         */
        public void fromBytes(ByteBuf buffer) {
            try {
                report = IntegrityProtocol.readRuntimeReport(new LegacyWireBuffer(buffer));
                if (buffer.isReadable()) report = null;
            } catch (RuntimeException malformed) { report = null; }
        }

        public void toBytes(ByteBuf buffer) {
            if (encoded != null) buffer.writeBytes(encoded);
            else IntegrityProtocol.writeRuntimeReport(new LegacyWireBuffer(buffer), report);
        }
    }

    public static class ChallengeHandler implements IMessageHandler<ChallengeMessage, IMessage> {
        public IMessage onMessage(final ChallengeMessage message, final MessageContext ctx) {
            if (BraleLor.instance != null && BraleLor.instance.getProxy() != null) {
                BraleLor.instance.getProxy().executeClient(new Runnable() {
                    public void run() {
                        if (!BraleLor.instance.getProxy().currentConnection(ctx.getClientHandler())) return;
                        BraleLor.instance.getProxy().handleChallenge(message.protocolVersion, message.challenge, message.heartbeatIntervalSeconds);
                    }
                });
            }
            return null;
        }
    }

    public static class ReportHandler implements IMessageHandler<ReportMessage, IMessage> {
        public IMessage onMessage(final ReportMessage message, final MessageContext ctx) {
            // The report is dropped without scheduling anything if the mod instance, its handshake
            // handler, or the server handler is missing.
            if (BraleLor.instance != null && BraleLor.instance.getClientHandshakeHandler() != null
                    && ctx.getServerHandler() != null) {
                MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
                // Same handler-ownership and list-membership guard as the other server-side
                // handlers, applied before the report reaches the handshake handler.
                server.func_152344_a(new Runnable() { public void run() {
                    if (ctx.getServerHandler().field_147369_b.field_71135_a != ctx.getServerHandler()
                            || !FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al().func_181057_v().contains(ctx.getServerHandler().field_147369_b)) return;
                    BraleLor.instance.getClientHandshakeHandler().handleReport(ctx.getServerHandler().field_147369_b, message.report);
                }});
            }
            return null;
        }
    }
}
