// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: adds players' tab-list entries, lists
// them (an entry shows in Tab only once listed) or updates the name shown there.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) implements Packet<Object> {
    /**
     * Minecraft's Action also has game mode, latency and chat actions.
     */
    public enum Action { ADD_PLAYER, UPDATE_LISTED, UPDATE_DISPLAY_NAME }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(player));
    }

    /** The packet a joining player's entry is sent with: added, listed and with its display name. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), List.copyOf(players));
    }
}
