/*
 * Builds the Brigadier command trees for admin recovery and moderation tools: opening
 * inventory-history, ender-chest, live-inventory, drop-log and death-log menus, listing audit and
 * watch entries, and toggling vanish, freeze and stop states. Each builder gates its literal with
 * can, which checks the AdminPermissions entry for player senders and falls back to the gamemaster
 * permission level for console or command blocks. Player arguments are plain words completed by
 * ANY_NAMES, then resolved by the private helpers: online players first, the server profile cache
 * second. State changes are recorded in AuditLog under the sourceName label and announced through
 * sendSuccess.
 */
package com.velvinex.aap.command;

import com.velvinex.aap.gui.DeathLogMenu;
import com.velvinex.aap.gui.DropLogMenu;
import com.velvinex.aap.gui.EnderChestMenu;
import com.velvinex.aap.gui.InvseeMenu;
import com.velvinex.aap.gui.SnapshotHistoryMenu;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.FreezeManager;
import com.velvinex.aap.util.OfflinePlayerManager;
import com.velvinex.aap.util.PlayerStopManager;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.VanishManager;
import com.velvinex.aap.util.WatchManager;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RecoveryCommands {

    /**
     * One shared suggestion provider for every player argument, so all these commands offer the
     * same mix of online and known offline names.
     */
    private static final SuggestionProvider<CommandSourceStack> ANY_NAMES = RecoveryCommands::suggestAnyNames;

    private RecoveryCommands() {}

    /**
     * Opens the snapshot-history menu for a target that may be online or offline; the sender must
     * be a player because the menu is opened on them.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> invhistory() {
        return Commands.literal("invhistory")
            .requires(src -> can(src, AdminPermissions.RECOVER))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // getPlayer yields null for console and command blocks; those get the
                    // player_only failure and result 0, since there is nobody to show a menu to.
                    ServerPlayer admin = src.getPlayer();
                    if (admin == null) {
                        src.sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    String name = StringArgumentType.getString(ctx, "player");
                    // resolveTarget tries the live player list first, then the profile cache, so a
                    // name the server has never seen gives null and the invalid_target failure.
                    Target t = resolveTarget(src.getServer(), name);
                    if (t == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    // The online flag from Target tells the menu whether it is working with a live
                    // player or with stored data.
                    SnapshotHistoryMenu.open(admin, t.id, t.name, t.online);
                    return 1;
                })
            );
    }

    /**
     * Same flow as invhistory, but gated by ENDERCHEST instead of RECOVER and opening the
     * ender-chest menu.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> enderchest() {
        return Commands.literal("enderchest")
            .requires(src -> can(src, AdminPermissions.ENDERCHEST))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer admin = src.getPlayer();
                    if (admin == null) {
                        src.sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    String name = StringArgumentType.getString(ctx, "player");
                    Target t = resolveTarget(src.getServer(), name);
                    if (t == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    EnderChestMenu.open(admin, t.id, t.name, t.online);
                    return 1;
                })
            );
    }

    /**
     * Unlike the other menu commands this one skips resolveTarget and looks only at the live
     * player list, so an offline name fails with target_offline rather than invalid_target.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> invsee() {
        return Commands.literal("invsee")
            .requires(src -> can(src, AdminPermissions.INVSEE))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer admin = src.getPlayer();
                    if (admin == null) {
                        src.sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    String name = StringArgumentType.getString(ctx, "player");
                    ServerPlayer target = src.getServer().getPlayerList().getPlayerByName(name);
                    if (target == null) {
                        src.sendFailure(Component.translatable("aap.snap.target_offline"));
                        return 0;
                    }
                    // The live ServerPlayer itself is handed to the menu, together with its
                    // profile name rather than the text that was typed.
                    InvseeMenu.open(admin, target, target.getGameProfile().getName());
                    return 1;
                })
            );
    }

    /**
     * Shares the RECOVER gate with invhistory and deaths; offline names resolve through the
     * profile cache.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> droplog() {
        return Commands.literal("droplog")
            .requires(src -> can(src, AdminPermissions.RECOVER))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer admin = src.getPlayer();
                    if (admin == null) {
                        src.sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    String name = StringArgumentType.getString(ctx, "player");
                    Target t = resolveTarget(src.getServer(), name);
                    if (t == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    DropLogMenu.open(admin, t.id, t.name, t.online);
                    return 1;
                })
            );
    }

    /**
     * Same resolution and checks as droplog, opening the death-log menu instead.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> deaths() {
        return Commands.literal("deaths")
            .requires(src -> can(src, AdminPermissions.RECOVER))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer admin = src.getPlayer();
                    if (admin == null) {
                        src.sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    String name = StringArgumentType.getString(ctx, "player");
                    Target t = resolveTarget(src.getServer(), name);
                    if (t == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    DeathLogMenu.open(admin, t.id, t.name, t.online);
                    return 1;
                })
            );
    }

    /**
     * With no argument lists recent audit entries across all targets; with a player it lists
     * entries recorded against that player's UUID. Both forms ask AuditLog for 30 entries.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> auditlog() {
        return Commands.literal("auditlog")
            .requires(src -> can(src, AdminPermissions.AUDIT))
            .executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                List<AuditLog.Entry> entries = AuditLog.getInstance().recent(30);
                // An empty log still returns 1: the command worked and there was just nothing to
                // show. The gray message goes only to the sender because the flag is false.
                if (entries.isEmpty()) {
                    src.sendSuccess(() -> Component.translatable("aap.audit.empty")
                        .withStyle(ChatFormatting.GRAY), false);
                    return 1;
                }
                src.sendSuccess(() -> Component.translatable("aap.audit.recent_header")
                    .withStyle(ChatFormatting.GOLD), false);
                for (AuditLog.Entry e : entries) printAudit(src, e);
                return 1;
            })
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    String name = StringArgumentType.getString(ctx, "player");
                    // Only a UUID is needed here, not a display name, so an offline player known
                    // to the profile cache still gets their history, and entries keyed by UUID
                    // still match after a rename.
                    UUID id = resolveAnyUuid(src.getServer(), name);
                    if (id == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    List<AuditLog.Entry> entries = AuditLog.getInstance().forTarget(id, 30);
                    if (entries.isEmpty()) {
                        src.sendSuccess(() -> Component.translatable("aap.audit.empty")
                            .withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    }
                    // The header echoes the name as typed, not a resolved profile name.
                    src.sendSuccess(() -> Component.translatable("aap.audit.header", name)
                        .withStyle(ChatFormatting.GOLD), false);
                    for (AuditLog.Entry e : entries) printAudit(src, e);
                    return 1;
                })
            );
    }

    /**
     * Mirrors auditlog over WatchManager entries, gated by WATCH instead of AUDIT.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> watchlog() {
        return Commands.literal("watchlog")
            .requires(src -> can(src, AdminPermissions.WATCH))
            .executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                List<WatchManager.WatchEntry> entries = WatchManager.getInstance().recent(30);
                if (entries.isEmpty()) {
                    src.sendSuccess(() -> Component.translatable("aap.watch.empty")
                        .withStyle(ChatFormatting.GRAY), false);
                    return 1;
                }
                src.sendSuccess(() -> Component.translatable("aap.watch.header",
                    Component.translatable("aap.recovery.watch")).withStyle(ChatFormatting.GOLD), false);
                for (WatchManager.WatchEntry e : entries) printWatch(src, e);
                return 1;
            })
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    String name = StringArgumentType.getString(ctx, "player");
                    UUID id = resolveAnyUuid(src.getServer(), name);
                    if (id == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    // list receives no count, so the cap on output is applied by the loop below.
                    List<WatchManager.WatchEntry> entries = WatchManager.getInstance().list(id);
                    if (entries.isEmpty()) {
                        src.sendSuccess(() -> Component.translatable("aap.watch.empty")
                            .withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    }
                    src.sendSuccess(() -> Component.translatable("aap.watch.header", name)
                        .withStyle(ChatFormatting.GOLD), false);
                    int shown = 0;
                    for (WatchManager.WatchEntry e : entries) {
                        // Pre-increment makes shown 1 for the first entry; the 31st entry takes it
                        // to 31 and breaks, so at most 30 lines print, the same count the
                        // unfiltered form asks for.
                        if (++shown > 30) break;
                        printWatch(src, e);
                    }
                    return 1;
                })
            );
    }

    /**
     * Toggles the sender's own state and takes no player argument; non-player sources are refused
     * with player_only.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> vanish() {
        return Commands.literal("vanish")
            .requires(src -> can(src, AdminPermissions.VANISH))
            .executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                ServerPlayer player = src.getPlayer();
                if (player == null) {
                    src.sendFailure(Component.translatable("aap.error.player_only"));
                    return 0;
                }
                // toggle returns the new state, which picks the on or off message; unlike freeze
                // and stop, nothing is written to the audit log here.
                boolean nowVanished = VanishManager.getInstance().toggle(player);
                // The confirmation goes straight to the player through sendSystemMessage rather
                // than sendSuccess, so it is not relayed to other operators.
                player.sendSystemMessage(Component.translatable(
                    nowVanished ? "aap.vanish.on" : "aap.vanish.off")
                    .withStyle(ChatFormatting.AQUA));
                return 1;
            });
    }

    /**
     * freeze and unfreeze differ only in the flag they pass to setFreeze and share the FREEZE
     * permission.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> freeze() {
        return Commands.literal("freeze")
            .requires(src -> can(src, AdminPermissions.FREEZE))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> setFreeze(ctx, true))
            );
    }

    public static LiteralArgumentBuilder<CommandSourceStack> unfreeze() {
        return Commands.literal("unfreeze")
            .requires(src -> can(src, AdminPermissions.FREEZE))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> setFreeze(ctx, false))
            );
    }

    /**
     * Requires the target to be online; the given name is never looked up in the profile cache.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> stop() {
        return Commands.literal("stop")
            .requires(src -> can(src, AdminPermissions.STOP))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    String name = StringArgumentType.getString(ctx, "player");
                    ServerPlayer target = src.getServer().getPlayerList().getPlayerByName(name);
                    if (target == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    String displayName = target.getGameProfile().getName();
                    // The same sourceName label is handed to PlayerStopManager and to the audit
                    // record, so both show the same actor.
                    PlayerStopManager.getInstance().stop(target, sourceName(src));
                    AuditLog.getInstance().record(sourceName(src), "STOP", target.getUUID(), displayName, "");
                    src.sendSuccess(() -> Component.translatable("aap.stop.done", displayName)
                        .withStyle(ChatFormatting.GREEN), true);
                    // The notice about a blank configured invite is sent only to the sender, after
                    // the stop has already been applied and announced; it does not change the
                    // result.
                    if (AdminConfig.get().stopDiscordInvite.isBlank()) {
                        src.sendSuccess(() -> Component.translatable("aap.stop.no_invite")
                            .withStyle(ChatFormatting.YELLOW), false);
                    }
                    return 1;
                })
            );
    }

    /**
     * Reverses stop for an online player under the same STOP permission, recording RELEASE to pair
     * with the STOP audit entry.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> release() {
        return Commands.literal("release")
            .requires(src -> can(src, AdminPermissions.STOP))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(ANY_NAMES)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    String name = StringArgumentType.getString(ctx, "player");
                    ServerPlayer target = src.getServer().getPlayerList().getPlayerByName(name);
                    if (target == null) {
                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                        return 0;
                    }
                    String displayName = target.getGameProfile().getName();
                    PlayerStopManager.getInstance().release(target);
                    AuditLog.getInstance().record(sourceName(src), "RELEASE", target.getUUID(), displayName, "");
                    src.sendSuccess(() -> Component.translatable("aap.stop.released", displayName)
                        .withStyle(ChatFormatting.GREEN), true);
                    return 1;
                })
            );
    }

    /**
     * Shared body of freeze and unfreeze: frozen selects the manager state, the audit action and
     * the message key, so /unfreeze records UNFREEZE and sends aap.freeze.off. The target must be
     * online.
     */
    private static int setFreeze(CommandContext<CommandSourceStack> ctx, boolean frozen) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = server.getPlayerList().getPlayerByName(name);
        if (target == null) {
            src.sendFailure(Component.translatable("aap.error.invalid_target"));
            return 0;
        }
        // No check is made for the player already being in the requested state; a repeat still
        // reports success and writes another audit entry.
        FreezeManager.getInstance().setFrozen(target, frozen);
        String displayName = target.getGameProfile().getName();
        AuditLog.getInstance().record(sourceName(src), frozen ? "FREEZE" : "UNFREEZE", target.getUUID(), displayName, "");
        // true as the second argument relays the message to other operators and the server log,
        // while the listing commands pass false to keep output to the sender.
        src.sendSuccess(() -> Component.translatable(
            frozen ? "aap.freeze.on" : "aap.freeze.off", displayName).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Single line representation for one audit entry. */
    private static void printAudit(CommandSourceStack src, AuditLog.Entry e) {
        // Produces " actor · action -> target (detail) · when", dropping the arrow part when
        // target is blank and the parentheses when detail is blank; a null actor prints as "?" and
        // a null action as nothing. For example actor admin1, action FREEZE, target B and a blank
        // detail give " admin1 · FREEZE -> B · " followed by the relative time.
        String when = TimeFormat.relativeToNow(e.time());
        StringBuilder sb = new StringBuilder(" ");
        sb.append(e.actor() == null ? "?" : e.actor()).append(" · ").append(e.action() == null ? "" : e.action());
        if (e.target() != null && !e.target().isBlank()) sb.append(" -> ").append(e.target());
        if (e.detail() != null && !e.detail().isBlank()) sb.append(" (").append(e.detail()).append(')');
        sb.append(" · ").append(when);
        String line = sb.toString();
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
    }

    /**
     * Same layout as printAudit but with the watch type in the action slot, no target part, and
     * the detail joined by another dot separator instead of parentheses.
     */
    private static void printWatch(CommandSourceStack src, WatchManager.WatchEntry e) {
        String when = TimeFormat.relativeToNow(e.time());
        StringBuilder sb = new StringBuilder(" ");
        sb.append(e.actor() == null ? "?" : e.actor()).append(" · ").append(e.type() == null ? "" : e.type());
        if (e.detail() != null && !e.detail().isBlank()) sb.append(" · ").append(e.detail());
        sb.append(" · ").append(when);
        String line = sb.toString();
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
    }

    /**
     * Immutable result of resolveTarget: the UUID the menus work on, the name to display, and
     * whether the player was found in the live player list.
     */
    private static final class Target {
        final UUID id; final String name; final boolean online;
        Target(UUID id, String name, boolean online) { this.id = id; this.name = name; this.online = online; }
    }

    /**
     * For an offline player the display name comes from nameFor, so it follows the cache's
     * spelling rather than the typed text.
     */
    private static Target resolveTarget(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return new Target(online.getUUID(), online.getGameProfile().getName(), true);
        UUID id = resolveOfflineUuid(server, name);
        if (id == null) return null;
        return new Target(id, nameFor(server, id), false);
    }

    /**
     * Same rule as canUse in GameModeCommands: a player sender is judged by perm.check alone,
     * never by permission level, while non-player sources pass only with the gamemaster level.
     */
    private static boolean can(CommandSourceStack src, AdminPermissions perm) {
        ServerPlayer player = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        if (player != null) return perm.check(player);
        return src.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }
    /**
     * Actor label for audit entries and for PlayerStopManager: the player's profile name, or the
     * source's text name for console and command blocks.
     */
    private static String sourceName(CommandSourceStack src) {
        ServerPlayer player = src.getPlayer();
        if (player != null) return player.getGameProfile().getName();
        return src.getTextName();
    }

    private static UUID resolveOnlineUuid(MinecraftServer server, String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        return p == null ? null : p.getUUID();
    }

    private static UUID resolveOfflineUuid(MinecraftServer server, String name) {
        // getProfileCache can be null, so that case becomes an empty Optional and the method
        // returns null just as it does for an unknown name.
        Optional<GameProfile> profile = server.getProfileCache() == null
            ? Optional.empty() : server.getProfileCache().get(name);
        return profile.map(GameProfile::getId).orElse(null);
    }

    /**
     * The online lookup comes first, so a connected player resolves even if absent from the cache;
     * the cache is consulted only when that fails.
     */
    private static UUID resolveAnyUuid(MinecraftServer server, String name) {
        UUID online = resolveOnlineUuid(server, name);
        if (online != null) return online;
        return resolveOfflineUuid(server, name);
    }

    /**
     * Falls back in three steps: live player by UUID, then the cached profile's name, then the
     * first 8 characters of the UUID string, so a UUID beginning 1234abcd- displays as 1234abcd
     * and the result is never null.
     */
    private static String nameFor(MinecraftServer server, UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        Optional<GameProfile> profile = server.getProfileCache() == null
            ? Optional.empty() : server.getProfileCache().get(id);
        if (profile.isPresent() && profile.get().getName() != null) return profile.get().getName();
        return id.toString().substring(0, 8);
    }

    private static CompletableFuture<Suggestions> suggestAnyNames(
        CommandContext<CommandSourceStack> ctx,
        SuggestionsBuilder builder
    ) {
        // LinkedHashSet drops a name that is both online and in the offline list, and keeps online
        // names first in insertion order before SharedSuggestionProvider filters them against what
        // has been typed.
        Set<String> names = new LinkedHashSet<>();
        MinecraftServer server = ctx.getSource().getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            names.add(p.getGameProfile().getName());
        }
        // Any exception from the offline listing is swallowed, so completion still offers the
        // online names; null or blank offline names are skipped.
        try {
            for (OfflinePlayerManager.CachedPlayerSummary s : OfflinePlayerManager.getInstance().getAllOfflinePlayers()) {
                if (s.name() != null && !s.name().isBlank()) names.add(s.name());
            }
        } catch (Exception ignored) {}
        return SharedSuggestionProvider.suggest(new ArrayList<>(names), builder);
    }
}
