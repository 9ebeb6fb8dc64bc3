package com.bralelor.check;

import com.bralelor.config.AntiSkidConfig;
import com.bralelor.violation.ViolationManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

import org.apache.logging.log4j.Logger;

public class ClientIntegrityCheck {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Set<String> HOSTILE_IDENTIFIERS = new HashSet<String>(Arrays.asList(
			"forbidden client",
			"xenbyte",
			"forgefuck",
			"forgefuck.team.xenobyte",
			"javainjector",
			"xenpackethandler",
			"xenopackethandler",
			"xenobyte_runtime_handler",
			"xenogui",
			"xenaura",
			"xenofly",
			"vanilanuker",
			"vanillanuker",
			"fakecreative",
			"packetprotector"));
	private static final Set<String> ALLOWED_IDENTIFIERS = new HashSet<String>(Arrays.asList(
			"electroblob.wizardry",
			"com.electroblob.wizardry"));

	private final AntiSkidConfig config;
	private final ViolationManager violations;
	private final Logger logger;

	public ClientIntegrityCheck(AntiSkidConfig config, ViolationManager violations, Logger logger) {
		this.config = config;
		this.violations = violations;
		this.logger = logger;
	}

	public void inspectPacket(EntityPlayerMP player, Object packet) {
		if (!config.clientIntegrityCheck || packet == null) {
			return;
		}
		if (packet instanceof CPacketCustomPayload) {
			CPacketCustomPayload payload = (CPacketCustomPayload) packet;
			dispatchPayload(player, payload.func_149559_c(), payload.func_180760_b(), "packet");
		}
	}

	public void inspectFmlPayload(EntityPlayerMP player, FMLProxyPacket packet) {
		if (!config.clientIntegrityCheck || packet == null) {
			return;
		}
		dispatchPayload(player, packet.channel(), packet.payload(), "fml");
	}

	private void dispatchPayload(final EntityPlayerMP player, final String channel, ByteBuf payload, final String source) {
		final byte[] bytes = new byte[payload == null ? 0 : Math.min(payload.readableBytes(), 4096)];
		if (payload != null) {
			payload.getBytes(payload.readerIndex(), bytes);
		}
		final NetHandlerPlayServer handler = player.field_71135_a;
		// Inspection runs on the server thread, only while the same connection is still open
		player.func_71121_q().func_152344_a(new Runnable() {
			public void run() {
				if (player.field_71135_a != handler || !handler.field_147371_a.func_150724_d()) {
					return;
				}
				ByteBuf copy = Unpooled.wrappedBuffer(bytes);
				try {
					inspectCustomPayload(player, channel, copy, source);
				} finally {
					copy.release();
				}
			}
		});
	}

	public void inspectBrand(EntityPlayerMP player, String brand) {
		if (!config.clientIntegrityCheck || brand == null || brand.length() == 0) {
			return;
		}
		if (containsHostileIdentifier(brand)) {
			violations.flag(player, "client_integrity", 8, "hostile client brand fingerprint=" + safe(brand));
		} else if (config.debug) {
			logger.info("BraleLor client brand for " + player.func_70005_c_() + ": " + brand);
		}
	}

	public void inspectModListEntry(EntityPlayerMP player, String modIdOrName) {
		if (!config.clientIntegrityCheck || modIdOrName == null || modIdOrName.length() == 0) {
			return;
		}
		if (containsHostileIdentifier(modIdOrName)) {
			violations.flag(player, "client_integrity", 10, "hostile FML/mod-list fingerprint=" + safe(modIdOrName));
		}
	}

	private void inspectCustomPayload(EntityPlayerMP player, String channel, ByteBuf payload, String source) {
		if (channel == null || channel.length() == 0) {
			return;
		}
		inspectPayloadStrings(player, payload, channel);
		if (config.clientChannelIndicatorDetection && containsHostileIdentifier(channel)) {
			String check = channel.toLowerCase(Locale.ROOT).indexOf("xeno") >= 0
					? "xenobyte_runtime_handler"
					: "client_integrity";
			violations.flag(player, check, 8, "hostile payload channel fingerprint=" + safe(channel));
		}
		if ("MC|Brand".equals(channel)) {
			inspectBrand(player, readStringPayload(payload));
		} else if ("REGISTER".equals(channel) || "UNREGISTER".equals(channel)) {
			inspectChannelRegistration(player, payload, channel);
		}
	}

	private void inspectPayloadStrings(EntityPlayerMP player, ByteBuf payload, String channel) {
		if (payload == null || !(channel.startsWith("FML") || "REGISTER".equals(channel) || "MC|Brand".equals(channel))) {
			return;
		}
		String text = readNullSeparatedAscii(payload);
		if (text == null) {
			return;
		}
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '|') {
				token.append(c);
			} else {
				inspectToken(player, token, channel);
			}
		}
		inspectToken(player, token, channel);
	}

	private void inspectToken(EntityPlayerMP player, StringBuilder token, String channel) {
		if (token.length() >= 4) {
			String value = token.toString();
			if (config.clientArtifactDetection && containsHostileIdentifier(value)) {
				violations.flag(player, "client_integrity", 10, "hostile handshake/payload token on " + channel + " token=" + safe(value));
			}
		}
		token.setLength(0);
	}

	private void inspectChannelRegistration(EntityPlayerMP player, ByteBuf payload, String action) {
		String channels = readNullSeparatedAscii(payload);
		if (channels == null || channels.length() == 0) {
			return;
		}
		String[] parts = channels.split("\\u0000");
		for (String part : parts) {
			if (part.length() == 0 || !config.clientChannelIndicatorDetection || !containsHostileIdentifier(part)) {
				continue;
			}
			String check = part.toLowerCase(Locale.ROOT).indexOf("xeno") >= 0
					? "xenobyte_runtime_handler"
					: "client_integrity";
			violations.flag(player, check, 8, action + " hostile channel fingerprint=" + safe(part));
		}
	}

	private String readStringPayload(ByteBuf payload) {
		if (payload == null) {
			return null;
		}
		ByteBuf copy = payload.copy();
		try {
			byte[] bytes = new byte[Math.min(copy.readableBytes(), 256)];
			copy.readBytes(bytes);
			String raw = new String(bytes, UTF_8);
			StringBuilder cleaned = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c >= 32 && c < 127) {
					cleaned.append(c);
				}
			}
			return cleaned.toString().trim();
		} finally {
			copy.release();
		}
	}

	private String readNullSeparatedAscii(ByteBuf payload) {
		if (payload == null) {
			return null;
		}
		ByteBuf copy = payload.copy();
		try {
			byte[] bytes = new byte[Math.min(copy.readableBytes(), 4096)];
			copy.readBytes(bytes);
			return new String(bytes, UTF_8);
		} finally {
			copy.release();
		}
	}

	private boolean containsHostileIdentifier(String value) {
		String lower = value.toLowerCase(Locale.ROOT);
		for (String allowed : ALLOWED_IDENTIFIERS) {
			if (lower.indexOf(allowed) >= 0) {
				return false;
			}
		}
		for (String identifier : HOSTILE_IDENTIFIERS) {
			if (lower.indexOf(identifier) >= 0) {
				return true;
			}
		}
		return false;
	}

	private String safe(String value) {
		return value.replace('\n', ' ').replace('\r', ' ').replace('\0', '|');
	}
}
