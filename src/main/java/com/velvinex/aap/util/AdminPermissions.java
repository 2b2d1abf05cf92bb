package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * The mod's permission nodes ({@code aap.<name>}), resolved through NeoForge's
 * {@link PermissionAPI} so a permissions mod can grant them; by default a node is held
 * at op level 2. Results are cached per player until {@link #invalidate}.
 */
public enum AdminPermissions {
    /**
     * Each name becomes node aap.<name>; renaming one changes the node that permission setups must
     * grant.
     */
    OPEN("open"),
    RELOAD("reload"),
    SETJAIL("setjail"),
    JAIL("jail"),
    MUTE("mute"),
    BAN("ban"),
    WARN_VIEW("warn.view"),
    WARN_EDIT("warn.edit"),
    ANNOUNCE("announce"),
    NEXT_SPAWN("nextspawn"),
    LOGIN_QUEUE("loginqueue"),
    STAFFCHAT("staffchat"),
    NAMETAG_EDIT("nametag.edit"),
    NAMETAG_HIDE("nametag.hide"),
    RECOVER("recover"),
    ENDERCHEST("enderchest"),
    INVSEE("invsee"),
    AUDIT("audit"),
    WATCH("watch"),
    VANISH("vanish"),
    FREEZE("freeze"),
    STOP("stop"),
    TRAP("trap"),
    TEAMS("teams"),
    GAMEMODE("gamemode"),
    GAMEMODE_SURVIVAL("gamemode.survival"),
    GAMEMODE_CREATIVE("gamemode.creative"),
    GAMEMODE_ADVENTURE("gamemode.adventure"),
    GAMEMODE_SPECTATOR("gamemode.spectator");

    /**
     * Results are kept per player and per node until invalidate is called, so a permission change
     * only takes effect after invalidation, for example on rejoin.
     */
    private static final Map<UUID, Map<AdminPermissions, Boolean>> CACHE = new ConcurrentHashMap<>();

    private final PermissionNode<Boolean> node;

    AdminPermissions(String name) {
        // Default resolver: an online player at op level 2 holds the node; a lookup without a
        // player is denied.
        this.node = new PermissionNode<>(AAPMod.MOD_ID, name, PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.hasPermissions(Commands.LEVEL_GAMEMASTERS));
    }

    /** Registers every node with NeoForge's permission handler. */
    public static void registerAll(PermissionGatherEvent.Nodes event) {
        for (AdminPermissions perm : values()) {
            event.addNodes(perm.node);
        }
    }

    /** @return the node's full name, e.g. {@code aap.gamemode.creative} */
    public String fullNode() {
        return node.getNodeName();
    }

    /** @return whether {@code player} holds this node (cached until {@link #invalidate}) */
    public boolean check(ServerPlayer player) {
        if (player == null) return false;
        // Denied results are cached too; any value other than TRUE counts as denied.
        return CACHE.computeIfAbsent(player.getUUID(), id -> new ConcurrentHashMap<>())
                .computeIfAbsent(this, perm -> Boolean.TRUE.equals(PermissionAPI.getPermission(player, perm.node)));
    }

    /** Drops the cached results of one player (join, quit). */
    public static void invalidate(UUID id) {
        if (id != null) CACHE.remove(id);
    }

    /** Drops every cached result (server stop). */
    public static void invalidateAll() {
        CACHE.clear();
    }

    /** @return the node for setting {@code mode} */
    public static AdminPermissions forGameMode(GameType mode) {
        // SURVIVAL and any other mode not listed here map to the survival node.
        return switch (mode) {
            case CREATIVE -> GAMEMODE_CREATIVE;
            case ADVENTURE -> GAMEMODE_ADVENTURE;
            case SPECTATOR -> GAMEMODE_SPECTATOR;
            default -> GAMEMODE_SURVIVAL;
        };
    }

    public static boolean canOpen(ServerPlayer player) {
        return OPEN.check(player);
    }

    /** @return whether {@code player} may set game mode {@code mode}: GAMEMODE and that mode's node */
    public static boolean canSetGameMode(ServerPlayer player, GameType mode) {
        // Both nodes are required, so holding only gamemode.creative is not enough; if GAMEMODE is
        // denied, the mode node is never checked.
        return GAMEMODE.check(player) && forGameMode(mode).check(player);
    }
}
