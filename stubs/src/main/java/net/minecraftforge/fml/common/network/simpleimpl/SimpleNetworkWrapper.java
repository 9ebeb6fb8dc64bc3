// Stand-in for Forge 14.23.5.2847 (BraleLor test host): a channel over the in-process network.
// Each message is really serialised (discriminator byte, then toBytes) and a new instance decoded with fromBytes
// on the receiving side, synchronously in the sender's call.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;

public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Class<?>, Integer> discriminators = new HashMap<Class<?>, Integer>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<Integer, Class<? extends IMessage>>();
    private final Map<String, IMessageHandler<IMessage, IMessage>> handlers = new HashMap<String, IMessageHandler<IMessage, IMessage>>();

    public SimpleNetworkWrapper(String name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> type, int discriminator, Side side) {
        try {
            Constructor<? extends IMessageHandler<REQ, REPLY>> constructor = handler.getDeclaredConstructor();
            constructor.setAccessible(true);
            // Constructors are made accessible, so non-public handlers work, unlike Forge, which
            // instantiates with Class.newInstance and needs an accessible no-argument constructor.
            handlers.put(side + ":" + discriminator, (IMessageHandler<IMessage, IMessage>) constructor.newInstance());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("cannot create message handler " + handler.getName(), failure);
        }
        discriminators.put(type, discriminator);
        types.put(discriminator, type);
    }

    /** To the player's client; dropped when that client has no BraleLor connection (vanilla) or is gone. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient client = mc == null ? null : mc.func_147114_u();
        // Only the single in-process client can receive; any other player's message is dropped,
        // unlike Forge, which writes to that player's own connection.
        if (player == null || client == null || client.server != player.field_71135_a || !client.func_147298_b().func_150724_d()) return;
        deliver(message, Side.CLIENT, client);
    }

    /** To the server; dropped when the client has no connection. */
    public void sendToServer(IMessage message) {
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient client = mc == null ? null : mc.func_147114_u();
        if (client == null || !client.server.field_147371_a.func_150724_d()) return;
        deliver(message, Side.SERVER, client.server);
    }

    private void deliver(IMessage message, Side side, Object handler) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName() + " on " + name);
        ByteBuf wire = Unpooled.buffer();
        IMessage reply;
        try {
            wire.writeByte(discriminator);
            message.toBytes(wire);
            int received = wire.readUnsignedByte();
            IMessageHandler<IMessage, IMessage> receiver = handlers.get(side + ":" + received);
            if (receiver == null) return;
            Constructor<? extends IMessage> constructor = types.get(received).getDeclaredConstructor();
            constructor.setAccessible(true);
            IMessage decoded = constructor.newInstance();
            decoded.fromBytes(wire.slice());
            // onMessage thus runs on the sending thread, unlike Forge, where handlers run on the
            // Netty I/O thread.
            reply = receiver.onMessage(decoded, new MessageContext(handler, side));
        } catch (Exception failure) {
            LogManager.getLogger("FML").error("There was a critical exception handling a packet on channel " + name, failure);
            return;
        } finally {
            wire.release();
        }
        if (reply == null) return;
        if (side == Side.CLIENT) sendToServer(reply);
        else sendTo(reply, ((NetHandlerPlayServer) handler).field_147369_b);
    }
}
