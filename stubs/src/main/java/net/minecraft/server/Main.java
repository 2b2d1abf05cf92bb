// Stand-in for the dedicated server's entry point: starts the stand-in server with the mod and
// runs one console line at a time (the lines of ../shared/STANDIN.md), then `stop` at end of input.
// Usage: [--dir DIR] [--client NAME] [--mod MODID] (MODID listed as loaded, as if its jar were in mods/)
package net.minecraft.server;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import xaero.pac.common.server.claims.ServerClaimsManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class Main {
    private final MinecraftServer server;

    private Main(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        String client = null;
        List<String> mods = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
            else if (args[i].equals("--client")) client = args[i + 1];
            else if (args[i].equals("--mod")) mods.add(args[i + 1]);
        }
        Main host = start(dir, client, System.out::println, mods.toArray(String[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Here the server advances only when a tick line runs it, and stop is sent at end of
        // input, while the real dedicated server ticks on its own loop as a console thread feeds
        // it lines.
        for (String line; host.server.isRunning() && (line = in.readLine()) != null; ) host.run(line);
        host.run("stop");
    }

    /** Starts the stand-in server with the mod (and {@code mods} listed as loaded) in {@code dir}; every output line goes to {@code out}. */
    public static Main start(Path dir, String client, Consumer<String> out, String... mods) {
        return new Main(MinecraftServer.start(dir, client, out, mods));
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one console line. */
    public void run(String line) {
        String raw = line; // `NAME complete TEXT` keeps TEXT's trailing space, as the client's chat box does
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split(" ");
        try {
            switch (w[0]) {
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> server.getPlayerList().remove(player(w[1]));
                case "perm" -> PermissionAPI.set(offlineId(w[1]), w[2], Boolean.parseBoolean(w[3]));
                case "tick" -> {
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tick();
                }
                case "stop" -> server.stop();
                default -> {
                    // Console commands need a leading slash here, since bare words name a verb or
                    // a player, while the real console runs a line as a command with or without
                    // one.
                    if (line.startsWith("/")) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
                    else playerLine(player(w[0]), line.substring(w[0].length()).strip(), w, raw);
                }
            }
        } catch (RuntimeException e) {
            server.print("[console !] " + line + ": " + e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void playerLine(ServerPlayer p, String rest, String[] w, String raw) {
        String name = p.getGameProfile().getName();
        if (rest.startsWith("/")) {
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), rest);
            return;
        }
        String arg = rest.length() > w[1].length() ? rest.substring(w[1].length() + 1) : "";
        switch (w[1]) {
            case "chat" -> {
                ServerChatEvent event = new ServerChatEvent(p, arg, Component.literal(arg));
                if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
                    // The accepted message goes out as one system message built from the
                    // chat.type.text translation, while the real server broadcasts it as a player
                    // chat message.
                    server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.type.text", p.getDisplayName(), event.getMessage()));
                }
            }
            case "click" -> {
                var menu = p.containerMenu;
                if (menu == p.inventoryMenu) throw new IllegalStateException(name + " has no menu open");
                // NAME click SLOT [right | TYPE [BUTTON]], TYPE a ClickType such as pickup_all, swap or throw
                boolean typed = w.length > 3 && !w[3].equals("right");
                ClickType type = typed ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.PICKUP;
                int button = typed ? (w.length > 4 ? Integer.parseInt(w[4]) : 0) : (w.length > 3 ? 1 : 0);
                menu.clicked(Integer.parseInt(w[2]), button, type, p);
                if (p.containerMenu == menu) server.printMenu(p);
            }
            case "close" -> p.closeContainer();
            case "menu" -> server.printMenu(p);
            case "complete" -> {
                String typed = raw.substring(raw.indexOf(" complete") + 9).stripLeading();
                String text = typed.startsWith("/") ? typed.substring(1) : typed;
                var dispatcher = server.getCommands().getDispatcher();
                var suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(text, p.createCommandSourceStack())).join();
                server.print("[" + name + " suggest] " + suggestions.getList().stream().map(s -> s.getText()).collect(Collectors.joining(", ")));
            }
            case "tp" -> {
                if (w.length > 5) p.setLevel(level(w[5]));
                p.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            }
            case "give", "ender" -> {
                Container target = w[1].equals("give") ? p.getInventory() : p.getEnderChestInventory();
                ItemStack stack = new ItemStack(item(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (target == p.getInventory()) p.getInventory().add(stack);
                else for (int i = 0; i < target.getContainerSize() && !stack.isEmpty(); i++) {
                    if (target.getItem(i).isEmpty()) target.setItem(i, stack.split(stack.getCount()));
                }
            }
            case "hold" -> p.getInventory().selected = Integer.parseInt(w[2]);
            case "inv" -> {
                printItems(name + " inv", p.getInventory());
                printItems(name + " ender", p.getEnderChestInventory());
            }
            case "toss" -> {
                ItemStack stack = p.getInventory().removeItem(Integer.parseInt(w[2]), Integer.MAX_VALUE);
                if (stack.isEmpty()) return;
                ItemEntity entity = p.drop(stack, true);
                if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, p)).isCanceled()) p.getInventory().add(entity.getItem());
            }
            case "break" -> {
                BlockPos pos = pos(w);
                BlockState state = p.level().getBlockState(pos);
                if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(p.level(), pos, state, p)).isCanceled()) {
                    // Only the block turns to air here, while a real break goes through the
                    // player's game mode, which can drop loot and wear the held tool.
                    p.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
            }
            case "block" -> server.print("[" + name + " block] " + BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(pos(w)).getBlock()));
            case "hit" -> {
                ItemStack held = p.getInventory().getSelected();
                held.getItem().interactLivingEntity(held, p, player(w[2]), InteractionHand.MAIN_HAND);
            }
            case "die" -> {
                if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, new DamageSource(w.length > 2 ? w[2] : "generic"))).isCanceled()) return;
                // Here the whole inventory drops with no keepInventory check and the player moves
                // at once to 0.5, 64, 0.5 in the overworld, while the real server honours that
                // rule and respawns the player at their spawn point only when the client asks.
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.drop(p.getInventory().removeItem(i, Integer.MAX_VALUE), true);
                p.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
            }
            case "look" -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc == null || mc.player == null || !mc.player.getUUID().equals(p.getUUID())) {
                    throw new IllegalStateException(name + " is not the client player");
                }
                mc.player.setLevel(p.level());
                mc.player.setPos(p.getX(), p.getY(), p.getZ());
                ServerPlayer other = player(w[2]);
                RenderNameTagEvent event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(other, other.getDisplayName()));
                server.print("[" + name + " nametag] " + (event.canRender().isFalse() ? "(hidden)" : MinecraftServer.coloured(event.getContent())));
            }
            case "claim" -> ServerClaimsManager.of(server).claim(p, w.length > 2 && w[2].equals("force"));
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private void printItems(String label, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) server.print("[" + label + "] " + i + ": " + stack.getHoverName().getString() + " x" + stack.getCount());
        }
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private ServerLevel level(String id) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id)));
        if (level == null) throw new IllegalArgumentException("no dimension " + id);
        return level;
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unknown item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }
}
