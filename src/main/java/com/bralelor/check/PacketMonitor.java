/*
 * Attaches a Netty handler to each player's connection pipeline so inbound packets reach
 * CheckManager.inspectInboundPacket before being forwarded. inject finds the channel by
 * reflection, moves the handler off an older channel, and records the channel per player UUID.
 * remove, detachAll and clear undo that tracking. After each inject, the pipeline's handler names
 * and classes are scanned for indicator substrings, and a match is flagged.
 */
package com.bralelor.check;

import com.bralelor.util.ReflectionUtil;
import com.bralelor.util.ServerLogPolicy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

import org.apache.logging.log4j.Logger;

public class PacketMonitor {
	/**
	 * Key used both to add the handler and to test whether it is present, so repeated inject calls
	 * don't stack duplicates.
	 */
	private static final String HANDLER_NAME = "bralelor_packet_monitor";

	private final CheckManager checks;
	private final Logger logger;
	/**
	 * Last channel the handler was attached to, per player UUID, so a stale channel can be cleaned
	 * up after the player reconnects.
	 */
	private final Map<UUID, Channel> injected = new HashMap<UUID, Channel>();

	public PacketMonitor(CheckManager checks, Logger logger) {
		this.checks = checks;
		this.logger = logger;
	}

	public void inject(EntityPlayerMP player) {
		if (player == null || player.func_146103_bH() == null) {
			return;
		}

		UUID uuid = player.func_146103_bH().getId();
		try {
			Channel channel = findChannel(player);
			if (channel == null) {
				return;
			}

			Channel previous = injected.get(uuid);
			// Already attached to this channel, so only the pipeline is rescanned.
			if (previous == channel && channel.pipeline().get(HANDLER_NAME) != null) {
				inspectPipeline(player, channel);
				return;
			}

			// The player now has a different channel, so the handler is taken off the old one
			// first.
			if (previous != null && previous != channel) {
				removeFromChannel(previous, player.func_70005_c_());
			}

			if (channel.pipeline().get(HANDLER_NAME) == null) {
				// Placed before packet_handler so it sees each packet first; without that name it
				// falls back to the pipeline end.
				if (channel.pipeline().get("packet_handler") != null) {
					channel.pipeline().addBefore("packet_handler", HANDLER_NAME, new InboundHandler(player, checks));
				} else {
					channel.pipeline().addLast(HANDLER_NAME, new InboundHandler(player, checks));
				}
				if (checks.getConfig().enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(checks.getConfig())) {
					logger.info("BraleLor packet monitor attached player=" + player.func_70005_c_() + " channel=" + channel);
				}
			}

			injected.put(uuid, channel);
			inspectPipeline(player, channel);
		} catch (RuntimeException e) {
			if (checks.getConfig().enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(checks.getConfig())) {
				logger.warn("BraleLor could not attach packet monitor for " + player.func_70005_c_(), e);
			}
		}
	}

	public void remove(EntityPlayerMP player) {
		if (player == null || player.func_146103_bH() == null) {
			return;
		}

		Channel channel = injected.remove(player.func_146103_bH().getId());
		// Nothing is tracked, for example after clear(), so the live channel is looked up to still
		// strip any handler.
		if (channel == null) {
			channel = findChannel(player);
		}
		removeFromChannel(channel, player.func_70005_c_());
	}

	public void detachAll() {
		// Copied into a set so each distinct channel is detached once, after the map is emptied.
		Set<Channel> channels = new HashSet<Channel>(injected.values());
		injected.clear();
		for (Channel channel : channels) {
			removeFromChannel(channel, "server-stop");
		}
	}

	/**
	 * Forgets tracked channels but leaves their handlers in place.
	 */
	public void clear() {
		injected.clear();
	}

	public int activeHandlerCount() {
		int count = 0;
		for (Channel channel : new HashSet<Channel>(injected.values())) {
			if (channel != null && channel.pipeline().get(HANDLER_NAME) != null) {
				count++;
			}
		}
		return count;
	}

	private void removeFromChannel(Channel channel, String owner) {
		try {
			if (channel != null && channel.pipeline().get(HANDLER_NAME) != null) {
				channel.pipeline().remove(HANDLER_NAME);
				if (checks.getConfig().enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(checks.getConfig())) {
					logger.info("BraleLor packet monitor detached owner=" + owner + " channel=" + channel);
				}
			}
		} catch (RuntimeException e) {
			if (checks.getConfig().enableDebugNetworkLogging && ServerLogPolicy.canLogDetection(checks.getConfig())) {
				logger.warn("BraleLor could not remove packet monitor for " + owner, e);
			}
		}
	}

	private void inspectPipeline(EntityPlayerMP player, Channel channel) {
		if (!checks.getConfig().clientIntegrityCheck || !checks.getConfig().clientChannelIndicatorDetection || channel == null) {
			return;
		}
		for (String name : channel.pipeline().names()) {
			ChannelHandler handler = channel.pipeline().get(name);
			String className = handler == null ? "" : handler.getClass().getName();
			// Name and class are joined and lowercased, so a match in either, in any case, counts;
			// each matching handler adds its own flag.
			String lower = (name + " " + className).toLowerCase();
			if (lower.indexOf("xeno") >= 0 || lower.indexOf("forgefuck") >= 0) {
				checks.flag(player, "suspicious runtime component", 8, "forbidden runtime indicator");
			}
		}
	}

	private Channel findChannel(EntityPlayerMP player) {
		// Takes the first field of the matching type, then falls back to the named fields; the
		// Channel lookup works the same way, and anything not a Channel yields null.
		Object netManager = ReflectionUtil.getFirstFieldOfType(player.field_71135_a, "net.minecraft.network.NetworkManager");
		if (netManager == null) {
			netManager = ReflectionUtil.getFieldValue(player.field_71135_a, "netManager", "field_147371_a");
		}

		Object channel = ReflectionUtil.getFirstFieldOfType(netManager, "io.netty.channel.Channel");
		if (channel == null) {
			channel = ReflectionUtil.getFieldValue(netManager, "channel", "field_150746_k");
		}
		return channel instanceof Channel ? (Channel) channel : null;
	}

	private static class InboundHandler extends ChannelDuplexHandler {
		private final EntityPlayerMP player;
		private final CheckManager checks;

		InboundHandler(EntityPlayerMP player, CheckManager checks) {
			this.player = player;
			this.checks = checks;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			// Packets are inspected, then forwarded unchanged, so they are observed rather than
			// consumed.
			checks.inspectInboundPacket(player, msg);
			super.channelRead(ctx, msg);
		}
	}
}
