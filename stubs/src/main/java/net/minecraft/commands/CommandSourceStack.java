// Stand-in for Minecraft's CommandSourceStack: who runs a command, with their permission level;
// feedback goes to the player's or the console's output line.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String textName) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Entity getEntity() {
        return player;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    private String label() {
        return player != null ? player.getGameProfile().getName() : "console";
    }

    /**
     * broadcastToAdmins is ignored here, whereas Minecraft's also tells operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        server.say(label(), message.get());
    }

    /**
     * Minecraft's sends the message to the source in red, not through the server.
     */
    public void sendFailure(Component message) {
        server.say(label() + " !", message);
    }
}
