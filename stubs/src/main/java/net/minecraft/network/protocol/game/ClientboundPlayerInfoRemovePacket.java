// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: removes players from the tab list.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.List;
import java.util.UUID;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<Object> {
}
