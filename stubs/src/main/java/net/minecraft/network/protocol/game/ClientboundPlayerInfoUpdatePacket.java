// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: adds a player to the tab list or
// updates the name shown there.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) implements Packet<Object> {
    public enum Action { ADD_PLAYER, UPDATE_DISPLAY_NAME }
}
