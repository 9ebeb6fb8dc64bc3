// Stand-in for Forge 14.23.5.2847 (BraleLor test host): handles a received message; a non-null reply is sent back.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    REPLY onMessage(REQ message, MessageContext ctx);
}
