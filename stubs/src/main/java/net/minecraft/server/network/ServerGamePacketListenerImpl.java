// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection. What the real one
// would put on the wire is printed as the console lines of ../shared/STANDIN.md.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.UUID;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection = new Connection();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Only the packet kinds below become console lines, and any other kind is dropped, where
     * Minecraft sends every packet over the connection.
     */
    public void send(Packet<?> packet) {
        MinecraftServer server = player.server;
        String name = player.getGameProfile().getName();
        if (packet instanceof ClientboundSetTitleTextPacket p) {
            server.say(name + " title", p.text());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket p) {
            server.say(name + " subtitle", p.text());
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket p) {
            for (UUID id : p.profileIds()) server.print("[" + name + " tab] -" + server.nameOf(id));
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket p) {
            // An entry shows in Tab once it is listed; an added entry that is not listed stays out of it.
            boolean add = p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED);
            boolean named = p.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME);
            for (ServerPlayer entry : p.players()) {
                String other = entry.getGameProfile().getName();
                if (add) server.print("[" + name + " tab] +" + other);
                Component shown = entry.getTabListDisplayName();
                if (named && (!add || shown != null)) {
                    server.print("[" + name + " tab] =" + other + " " + MinecraftServer.coloured(shown != null ? shown : Component.literal(other)));
                }
            }
        } else if (packet instanceof ClientboundCustomPayloadPacket p) {
            server.deliverPayload(player, p.payload());
        }
    }

    /** Disconnects the player with {@code reason} on their screen. */
    public void disconnect(Component reason) {
        player.server.say(player.getGameProfile().getName() + " kicked", reason);
        // The player leaves the list at once, while Minecraft sends a disconnect packet and
        // removes the player when the connection closes.
        player.server.getPlayerList().remove(player);
    }
}
