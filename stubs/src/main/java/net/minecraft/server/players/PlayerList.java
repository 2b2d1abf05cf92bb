// Stand-in for Minecraft's PlayerList: the online players, joining (ban check, saved data, join
// message, tab list, login event) and leaving (logout event, saved data, leave message).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans;

    public PlayerList(MinecraftServer server, Path gameDir) {
        this.server = server;
        this.bans = new UserBanList(gameDir.resolve("banned-players.json"));
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public UserBanList getBans() {
        return bans;
    }

    /** Connects {@code profile}: refused with the ban screen when banned, else spawned at 0.5 64 0.5. */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        UserBanListEntry ban = bans.get(profile);
        if (ban != null) {
            MutableComponent screen = Component.translatable("multiplayer.disconnect.banned.reason", ban.getReason());
            if (ban.getExpires() != null) {
                screen.append(Component.translatable("multiplayer.disconnect.banned.expiration",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT).format(ban.getExpires())));
            }
            server.say(profile.getName() + " kicked", screen);
            return null;
        }
        server.getProfileCache().add(profile);
        ServerPlayer player = new ServerPlayer(server, server.getLevel(Level.OVERWORLD), profile);
        // Every player starts at this fixed point in the overworld. Minecraft uses the world
        // spawn, or the position saved for a returning player.
        player.setPos(0.5, 64, 0.5);
        load(player);
        players.add(player);
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getDisplayName()).withStyle(ChatFormatting.YELLOW));
        for (ServerPlayer p : players) {
            p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
            if (p != player) player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(p)));
        }
        server.clientJoined(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        save(player);
        players.remove(player);
        server.clientLeft(player);
        server.getProfileCache().save();
        for (ServerPlayer p : players) p.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", player.getDisplayName()).withStyle(ChatFormatting.YELLOW));
    }

    public void broadcastSystemMessage(Component message) {
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message);
    }

    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    private void save(ServerPlayer player) {
        // Only inventory, ender chest, dimension and game mode are written, where Minecraft saves
        // the player's full entity data.
        CompoundTag tag = new CompoundTag();
        tag.put("Inventory", player.getInventory().save(new net.minecraft.nbt.ListTag()));
        tag.put("EnderItems", player.getEnderChestInventory().createTag(player.registryAccess()));
        tag.putString("Dimension", player.level().dimension().location().toString());
        tag.putInt("playerGameType", player.gameMode.getGameModeForPlayer().getId());
        try {
            Files.createDirectories(dataFile(player).getParent());
            NbtIo.writeCompressed(tag, dataFile(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(ServerPlayer player) {
        if (!Files.exists(dataFile(player))) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(dataFile(player), NbtAccounter.unlimitedHeap());
            // The saved Dimension is not read back, so a returning player stays in the overworld.
            // Minecraft restores the saved dimension.
            player.getInventory().load(tag.getList("Inventory", 10));
            player.getEnderChestInventory().fromTag(tag.getList("EnderItems", 10), player.registryAccess());
            player.gameMode.restore(GameType.values()[tag.getInt("playerGameType")]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
