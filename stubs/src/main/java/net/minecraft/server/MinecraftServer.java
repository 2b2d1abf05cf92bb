// Stand-in for Minecraft's MinecraftServer (with NeoForge's start-up around it): loads the mod,
// fires the start-up events, keeps the world, players, bans and profile cache, ticks, stops, and
// prints what players and the console would read (see ../shared/STANDIN.md). With a client name it
// is an integrated server whose local player's client also receives payloads, screens and ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class MinecraftServer {
    private final Path gameDir;
    private final String clientName;
    private final Consumer<String> out;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final Map<net.minecraft.resources.ResourceLocation, PayloadRegistrar.Registration<?>> payloads = new HashMap<>();
    private final Map<ServerPlayer, Component> menuTitles = new HashMap<>();
    private boolean running = true;

    private MinecraftServer(Path gameDir, String clientName, Consumer<String> out) {
        this.gameDir = gameDir;
        this.clientName = clientName;
        this.out = out;
        for (ResourceKey<Level> dim : new ResourceKey[] {Level.OVERWORLD, Level.NETHER, Level.END}) levels.put(dim, new ServerLevel(this, dim));
        this.profileCache = new GameProfileCache(gameDir.resolve("usercache.json"));
        this.playerList = new PlayerList(this, gameDir);
    }

    /** Starts a fresh server with the mod in {@code gameDir}, printing every output line to {@code out}. */
    public static MinecraftServer start(Path gameDir, String clientName, Consumer<String> out, String... mods) {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = clientName != null ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        PermissionAPI.reset();
        Minecraft.reset(clientName != null);
        MinecraftServer server = new MinecraftServer(gameDir, clientName, out);
        IEventBus modBus = BusBuilder.builder().build();
        ModLoader.loadMods(modBus, mods);
        // Only the item registry gets a RegisterEvent here, whereas NeoForge posts one for every
        // registry.
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent(server.payloads));
        // Only the Tools & Utilities tab is built in this stub, whereas NeoForge posts this event
        // once for each creative tab.
        modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES));
        PermissionAPI.registerNodes(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.commands.getDispatcher()));
        // ServerAboutToStartEvent and ServerStartingEvent are never posted in this stub, though
        // NeoForge posts both before ServerStartedEvent.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return gameDir.resolve("world").resolve(resource.getId()).normalize();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        // This stub gives an empty registry access, where Minecraft's server returns the
        // registries loaded for the world.
        return RegistryAccess.EMPTY;
    }

    public boolean isRunning() {
        return running;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server");
    }

    public int getProfilePermissions(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    /** Host: connects {@code name} (an operator of level 4 when {@code op}); null when refused. */
    public ServerPlayer join(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
        if (op) ops.put(profile.getId(), 4);
        return playerList.placeNewPlayer(profile);
    }

    public void tick() {
        // Each player's tick closes a menu that is no longer valid for them.
        for (ServerPlayer p : playerList.getPlayers()) {
            if (!p.containerMenu.stillValid(p)) {
                p.closeContainer();
                printMenu(p);
            }
        }
        // Only the Post phase is posted, and its time check always reports time left. NeoForge
        // also posts ServerTickEvent.Pre, and Minecraft ticks every level, which this stub does
        // not.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        // Likewise only ClientTickEvent.Post is posted, with no Pre phase before it.
        if (clientName != null) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void stop() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
            p.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        }
        profileCache.save();
        // No ServerStoppedEvent is posted and no level is saved, whereas NeoForge posts
        // ServerStoppedEvent once Minecraft's server has stopped.
        running = false;
    }

    // ---- output ----

    public void print(String line) {
        out.accept(line);
    }

    public void say(String label, Component message) {
        print("[" + label + "] " + message.getString().replace("\n", " / "));
    }

    public String nameOf(UUID id) {
        return profileCache.get(id).map(GameProfile::getName).orElse(id.toString());
    }

    /** The text followed by the colour of each character: {@code Bob #FF5555 #FF5555 #FF5555}. */
    public static String coloured(Component text) {
        StringBuilder plain = new StringBuilder();
        StringBuilder colours = new StringBuilder();
        text.visit((Style style, String piece) -> {
            plain.append(piece);
            int rgb = style.getColor() != null ? style.getColor() : 0xFFFFFF;
            piece.codePoints().forEach(c -> colours.append(String.format(" #%06X", rgb)));
        }, Style.EMPTY);
        return plain + colours.toString();
    }

    public void printMenu(ServerPlayer player) {
        String name = player.getGameProfile().getName();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) {
            print("[" + name + " menu] (none)");
            return;
        }
        print("[" + name + " menu] " + menuTitles.get(player).getString());
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.slots.get(i).getItem();
            if (stack.isEmpty()) continue;
            StringBuilder line = new StringBuilder("  " + i + ": " + stack.getHoverName().getString() + " x" + stack.getCount());
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) lore.lines().forEach(l -> line.append(" | ").append(l.getString()));
            print(line.toString());
        }
    }

    // ---- what the ServerPlayer and its connection hand to the host ----

    public void menuOpened(ServerPlayer player, Component title) {
        menuTitles.put(player, title);
        printMenu(player);
        Minecraft mc = Minecraft.getInstance();
        if (isClientPlayer(player) && player.containerMenu instanceof ChestMenu chest) {
            int rows = chest.getType().rows();
            ChestMenu clientMenu = new ChestMenu(chest.getType(), chest.containerId, mc.player.getInventory(), new SimpleContainer(rows * 9), rows);
            Screen screen = new ContainerScreen(clientMenu, mc.player.getInventory(), title);
            mc.screen = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(mc.screen, screen)).getNewScreen();
            print("[" + player.getGameProfile().getName() + " screen] " + mc.screen.getClass().getSimpleName());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deliverPayload(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = payloads.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buf, payload);
        if (!isClientPlayer(player)) return;
        registration.handler().handle(registration.codec().decode(buf), new PayloadRegistrar.Context());
    }

    public boolean isClientPlayer(ServerPlayer player) {
        return player.getGameProfile().getName().equals(clientName);
    }

    public void clientJoined(ServerPlayer player) {
        if (isClientPlayer(player)) Minecraft.getInstance().player = new LocalPlayer(player.level(), player.getGameProfile());
    }

    public void clientLeft(ServerPlayer player) {
        menuTitles.remove(player);
        if (!isClientPlayer(player)) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft.getInstance().player = null;
    }
}
