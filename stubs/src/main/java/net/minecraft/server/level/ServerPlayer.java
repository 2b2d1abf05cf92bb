// Stand-in for Minecraft's ServerPlayer: a connected player as the server sees it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.net.InetSocketAddress;
import java.util.OptionalInt;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private Component tabListDisplayName;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        // This stub gives an empty registry access, where Minecraft's player uses the registries
        // of its level.
        return RegistryAccess.EMPTY;
    }

    public void sendSystemMessage(Component message) {
        server.say(getGameProfile().getName(), message);
    }

    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()), getGameProfile().getName());
    }

    public String getIpAddress() {
        return ((InetSocketAddress) connection.getConnection().getRemoteAddress()).getAddress().getHostAddress();
    }

    /** Sets the game mode, unless a PlayerChangeGameModeEvent listener cancels it. */
    public boolean setGameMode(GameType mode) {
        if (gameMode.gameType == mode) return false;
        if (NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, gameMode.gameType, mode)).isCanceled()) return false;
        gameMode.gameType = mode;
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Moving to another level only swaps the level here. Minecraft changes dimension with its
        // packets, and NeoForge posts PlayerChangedDimensionEvent.
        setLevel(level);
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /** Asks the TabListNameFormat listeners for the name again and sends it to every player. */
    public void refreshTabListName() {
        tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.connection.send(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, this));
        }
    }

    @Override
    public Component getDisplayName() {
        // Gives the bare profile name. Minecraft adds team formatting and hover text, and NeoForge
        // lets PlayerEvent.NameFormat listeners change it.
        return Component.literal(getGameProfile().getName());
    }

    @Override
    public boolean addEffect(MobEffectInstance effect) {
        server.print("[" + getGameProfile().getName() + " effect] +" + effect.getEffect().value().name());
        return super.addEffect(effect);
    }

    @Override
    public boolean removeEffect(Holder<MobEffect> effect) {
        boolean removed = super.removeEffect(effect);
        if (removed) server.print("[" + getGameProfile().getName() + " effect] -" + effect.value().name());
        return removed;
    }

    /**
     * Plays nothing in this stub, whereas Minecraft sends the sound to this player's client.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // No PlayerContainerEvent.Open is posted and no open-screen packet is sent here, unlike
        // NeoForge and Minecraft.
        server.menuOpened(this, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }
}
