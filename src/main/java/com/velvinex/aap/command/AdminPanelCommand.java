/*
 * Builds and registers the Brigadier command tree for the admin panel under `/aap`, with
 * `/adminpanel` forwarding into the same tree. Each subcommand is a small builder method:
 * `requires` gates it through `can`, and the executor reads its arguments, turns a typed name into
 * a UUID and hands the work to a singleton manager (jail, mute, warnings, next spawn, name tags,
 * staff chat) or to the vanilla ban list. Name lookups share one rule: an online player is tried
 * first, then the server's profile cache. Every executor returns 1 on success and 0 after sending
 * a failure message.
 */
package com.velvinex.aap.command;

import com.velvinex.aap.gui.AdminPanelMenu;
import com.velvinex.aap.item.AAPItems;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.JailManager;
import com.velvinex.aap.util.MuteManager;
import com.velvinex.aap.util.NameTagEffect;
import com.velvinex.aap.util.NameTagManager;
import com.velvinex.aap.util.NameTagStyle;
import com.velvinex.aap.util.NextSpawnManager;
import com.velvinex.aap.util.OfflinePlayerManager;
import com.velvinex.aap.util.StaffChatManager;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.TrapManager;
import com.velvinex.aap.util.WarnManager;
import com.velvinex.aap.util.WarnPolicy;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.item.ItemStack;

/**
 * Registers the {@code /aap} (alias {@code /adminpanel}) command tree.
 */
public final class AdminPanelCommand {

    /** Suggests any known name: online players and the whole offline cache. */
    private static final SuggestionProvider<CommandSourceStack> ANY_NAMES = AdminPanelCommand::suggestAnyNames;

    /**
     * Static-only holder; the private constructor stops anyone creating instances.
     */
    private AdminPanelCommand() {
    }

    /**
     * Entry point that is given the server's dispatcher. It adds `/aap` first and then
     * `/adminpanel`, which runs the same no-argument action and forwards every longer input into
     * the `/aap` node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = build("aap");
        // The `/aap` node must be registered before the alias is built, because the redirect looks
        // it up with `getRoot().getChild("aap")` and would get nothing if it were missing.
        dispatcher.register(root);
        // /adminpanel is a redirect to /aap so the two commands stay identical
        // by construction and no subcommand needs registering twice.
        dispatcher.register(Commands.literal("adminpanel").executes(AdminPanelCommand::openSelf)
                .redirect(dispatcher.getRoot().getChild("aap")));
    }

    /**
     * Chains every subcommand onto one literal. Running the bare literal opens the caller's own
     * panel. Because each child brings its own `requires` predicate, a player only sees and can
     * run the branches their permissions allow. The recovery, staff-mode, trap and gamemode
     * branches come from the sibling command classes.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> build(String name) {
        return Commands.literal(name)
                .executes(AdminPanelCommand::openSelf)
                .then(openCmd())
                .then(reloadCmd())
                .then(setjailCmd())
                .then(jailCmd())
                .then(unjailCmd())
                .then(jaillistCmd())
                .then(jailradiusCmd())
                .then(muteCmd())
                .then(unmuteCmd())
                .then(banCmd())
                .then(unbanCmd())
                .then(warnCmd())
                .then(warnofflineCmd())
                .then(warnlistCmd())
                .then(checkwarnCmd())
                .then(delwarnCmd())
                .then(clearwarnsCmd())
                .then(announceCmd())
                .then(setnextspawnCmd())
                .then(clearnextspawnCmd())
                .then(nextspawnlistCmd())
                .then(loginqueueCmd())
                .then(staffchatCmd())
                .then(staffCmd())
                .then(givebatonCmd())
                .then(nametagCmd())
                .then(nametaghideCmd())
                // Recovery / history tools.
                .then(RecoveryCommands.invhistory())
                .then(RecoveryCommands.enderchest())
                .then(RecoveryCommands.invsee())
                .then(RecoveryCommands.droplog())
                .then(RecoveryCommands.deaths())
                .then(RecoveryCommands.auditlog())
                .then(RecoveryCommands.watchlog())
                // Staff mode.
                .then(RecoveryCommands.vanish())
                .then(RecoveryCommands.freeze())
                .then(RecoveryCommands.unfreeze())
                .then(RecoveryCommands.stop())
                .then(RecoveryCommands.release())
                .then(TrapCommands.trap())
                // Per-player gamemode override.
                .then(GameModeCommands.gamemode());
    }

    // ---------------------------------------------------------------------
    // /aap (no args) and /aap open [player]
    // ---------------------------------------------------------------------

    private static int openSelf(CommandContext<CommandSourceStack> ctx) {
        // `getPlayer()` is null for the console or a command block, which have no screen to open a
        // menu on. Those callers get a player-only failure and a 0 result.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.translatable("aap.error.player_only"));
            return 0;
        }
        AdminPanelMenu.open(player);
        return 1;
    }

    /**
     * `/aap open` with no argument opens the caller's own panel. `/aap open <player>` opens the
     * menu on the chosen player's screen instead. `EntityArgument.player()` accepts only an online
     * player, so the target here is never null.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> openCmd() {
        return Commands.literal("open")
                .requires(src -> can(src, AdminPermissions.OPEN))
                .executes(AdminPanelCommand::openSelf)
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            // The parser has already failed the command if the selector matched no
                            // online player or more than one, so this line always yields exactly
                            // one player.
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                            AdminPanelMenu.open(target);
                            return 1;
                        }));
    }

    // ---------------------------------------------------------------------
    // /aap reload
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> reloadCmd() {
        // Reloads the config and then each manager's stored data, reporting a start and a done
        // line to the source and to other ops. None of these calls is wrapped in a try, so an
        // exception in any step ends the command before the done message.
        return Commands.literal("reload")
                .requires(src -> can(src, AdminPermissions.RELOAD))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    src.sendSuccess(() -> Component.translatable("aap.reload.start")
                            .withStyle(ChatFormatting.YELLOW), true);

                    // The config is loaded first, so every reload after it runs against the new
                    // settings.
                    AdminConfig.reload();
                    JailManager.getInstance().reload();
                    WarnManager.getInstance().reload();
                    MuteManager.getInstance().reload();
                    NextSpawnManager.getInstance().reload();
                    NameTagManager.getInstance().reload();
                    TrapManager.getInstance().reload();
                    OfflinePlayerManager.getInstance().reload(src.getServer());
                    // Expired warnings are purged only after the warning data has been reloaded,
                    // so the purge works on the fresh set and not on the copy that was just
                    // replaced.
                    WarnPolicy.purgeExpired();
                    // Re-syncs name tags to every online player after the name-tag store has been
                    // reloaded, so clients see the styles that were just read.
                    NameTagManager.getInstance().syncAll(src.getServer());

                    src.sendSuccess(() -> Component.translatable("aap.reload.done")
                            .withStyle(ChatFormatting.GREEN), true);
                    return 1;
                });
    }

    // ---------------------------------------------------------------------
    // /aap setjail
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> setjailCmd() {
        // The jail point is taken from the executing player, so only a player can run this. The
        // console gets the player-only failure.
        return Commands.literal("setjail")
                .requires(src -> can(src, AdminPermissions.SETJAIL))
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayer();
                    if (player == null) {
                        ctx.getSource().sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    // The manager receives the whole player object and is given no coordinates
                    // here, so which parts of the player it stores is up to `JailManager`.
                    com.velvinex.aap.util.JailManager.getInstance().setJailLocation(player);
                    ctx.getSource().sendSuccess(() -> Component.translatable("aap.jail.location.set")
                            .withStyle(ChatFormatting.GREEN), true);
                    return 1;
                });
    }

    // ---------------------------------------------------------------------
    // /aap jail
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> jailCmd() {
        // Three forms share one `player` word argument. The bare form uses the configured default
        // minutes. The literal `permanent` passes 0 minutes together with the permanent flag. A
        // number of at least 1 sets a timed jail, and the parser rejects 0 or negative values
        // before `doJail` runs.
        return Commands.literal("jail")
                .requires(src -> can(src, AdminPermissions.JAIL))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .executes(ctx -> doJail(ctx, AdminConfig.get().jailDefaultMinutes, false))
                        .then(Commands.literal("permanent")
                                .executes(ctx -> doJail(ctx, 0, true)))
                        .then(Commands.argument("minutes",
                                        com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                .executes(ctx -> doJail(ctx,
                                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "minutes"),
                                        false))));
    }

    /** Records a jail for the resolved target (online or offline, by name). */
    private static int doJail(CommandContext<CommandSourceStack> ctx, int minutes, boolean permanent) {
        // Refuses to jail anyone until a jail location exists. It then builds one duration in
        // milliseconds and splits on whether the name matches an online player. An online target
        // goes through the overload that also receives the server. An offline one is recorded by
        // UUID only.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        String name = StringArgumentType.getString(ctx, "player");

        // The location check runs before the target is resolved, so an unknown name with no jail
        // set reports the missing location rather than an invalid target.
        if (!JailManager.getInstance().hasJailLocation()) {
            src.sendFailure(Component.translatable("aap.jail.no_location"));
            return 0;
        }

        // Minutes are widened to long before the multiply, so large values cannot overflow: 90
        // minutes becomes 90 × 60,000 = 5,400,000 ms.
        long durationMs = permanent ? TimeFormat.DURATION_PERMANENT : minutes * 60_000L;
        String by = sourceName(src);
        String reason = Component.translatable("aap.misc.admin_action").getString();

        // Only an exact online name match takes the live branch. Anything else falls through to
        // the profile cache.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            JailManager.getInstance().jail(online, by, reason, durationMs, server);
        } else {
            // Only the offline cache is asked here, because the online lookup has just failed.
            UUID id = resolveOfflineUuid(server, name);
            if (id == null) {
                src.sendFailure(Component.translatable("aap.error.invalid_target"));
                return 0;
            }
            JailManager.getInstance().jail(id, by, reason, durationMs);
        }

        // The feedback line shows the permanent label or a formatted duration. It echoes the name
        // as typed, not the cached profile name.
        String durLabel = permanent
                ? Component.translatable("aap.jail.permanent").getString()
                : TimeFormat.duration(durationMs);
        src.sendSuccess(() -> Component.translatable("aap.jail.success", name, durLabel)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ---------------------------------------------------------------------
    // /aap unjail
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> unjailCmd() {
        // Resolves the name online-first and then through the cache. A false return from `unjail`
        // means the player had no jail entry, which is reported separately from an unknown name.
        return Commands.literal("unjail")
                .requires(src -> can(src, AdminPermissions.JAIL))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            MinecraftServer server = src.getServer();
                            String name = StringArgumentType.getString(ctx, "player");

                            // A name unknown both online and in the profile cache ends the command
                            // here, before the jail store is touched.
                            UUID id = resolveAnyUuid(server, name);
                            if (id == null) {
                                src.sendFailure(Component.translatable("aap.error.invalid_target"));
                                return 0;
                            }
                            // The server is passed along with the UUID, so an online player can be
                            // dealt with at once. The boolean result alone decides between the
                            // success and not-jailed messages.
                            if (!JailManager.getInstance().unjail(id, server)) {
                                src.sendFailure(Component.translatable("aap.jail.not_jailed", name));
                                return 0;
                            }
                            src.sendSuccess(() -> Component.translatable("aap.jail.unjail.success", name)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    // ---------------------------------------------------------------------
    // /aap jaillist
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> jaillistCmd() {
        // Prints a header with the count, then one grey line per jail entry: display name,
        // remaining time or the permanent label, and the stored reason. An empty map gives a
        // single grey line and still counts as success.
        return Commands.literal("jaillist")
                .requires(src -> can(src, AdminPermissions.JAIL))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    Map<UUID, JailManager.JailEntry> jailed = JailManager.getInstance().getAllJailed();
                    if (jailed.isEmpty()) {
                        src.sendSuccess(() -> Component.translatable("aap.jail.list.empty")
                                .withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    }
                    src.sendSuccess(() -> Component.translatable("aap.jail.list.header", jailed.size())
                            .withStyle(ChatFormatting.GOLD), false);
                    for (Map.Entry<UUID, JailManager.JailEntry> entry : jailed.entrySet()) {
                        JailManager.JailEntry e = entry.getValue();
                        // Permanent entries skip `remainingMs()` and show the permanent label
                        // instead of a duration.
                        String remaining = e.permanent()
                                ? Component.translatable("aap.jail.permanent").getString()
                                : TimeFormat.duration(e.remainingMs());
                        // The UUID is shown as the online name, then the cached name, then the
                        // first eight UUID characters, so entries for players the cache has
                        // forgotten still appear.
                        String displayName = nameFor(src.getServer(), entry.getKey());
                        src.sendSuccess(() -> Component.literal(" - " + displayName + ": " + remaining + " ("
                                + e.reason() + ")").withStyle(ChatFormatting.GRAY), false);
                    }
                    return 1;
                });
    }

    // ---------------------------------------------------------------------
    // /aap jailradius
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> jailradiusCmd() {
        // With no argument it reports the radius and whether it is enforced. Giving a radius,
        // which the parser limits to 1–256 blocks, stores it in the live config and saves it to
        // disk.
        return Commands.literal("jailradius")
                .requires(src -> can(src, AdminPermissions.SETJAIL))
                // No arg: show the current radius and whether it is enforced.
                .executes(ctx -> {
                    AdminConfig.Data data = AdminConfig.get();
                    ctx.getSource().sendSuccess(() -> Component.translatable("aap.jail.radius.current",
                                    data.jailProximityRadius,
                                    data.jailEnforceProximity
                                            ? Component.translatable("aap.misc.yes").getString()
                                            : Component.translatable("aap.misc.no").getString())
                            .withStyle(ChatFormatting.AQUA), false);
                    return 1;
                })
                .then(Commands.argument("blocks",
                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 256))
                        .executes(ctx -> {
                            int blocks = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "blocks");
                            AdminConfig.Data data = AdminConfig.get();
                            // Setting a radius always switches enforcement on as well. `/aap
                            // jailradius 20` leaves the radius at 20 with enforcement set to yes.
                            data.jailProximityRadius = blocks;
                            data.jailEnforceProximity = true;
                            AdminConfig.save();
                            ctx.getSource().sendSuccess(() -> Component.translatable("aap.jail.radius.set", blocks)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    // ---------------------------------------------------------------------
    // /aap mute
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> muteCmd() {
        // The `minutes` argument allows 0, which `doMute` turns into a permanent mute. The bare
        // form uses the configured default.
        return Commands.literal("mute")
                .requires(src -> can(src, AdminPermissions.MUTE))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        // Bare /aap mute <player> -> default mute time (minutes).
                        .executes(ctx -> doMute(ctx, AdminConfig.get().muteDefaultMinutes))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(0))
                                .executes(ctx -> doMute(ctx, IntegerArgumentType.getInteger(ctx, "minutes")))));
    }

    /**
     * Unlike jail and ban, muting never needs the live player object. The name is resolved
     * straight to a UUID, online-first and then cached, and the mute is recorded against that
     * UUID.
     */
    private static int doMute(CommandContext<CommandSourceStack> ctx, int minutes) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        UUID id = resolveAnyUuid(src.getServer(), name);
        if (id == null) {
            src.sendFailure(Component.translatable("aap.error.invalid_target"));
            return 0;
        }
        // minutes <= 0 means a permanent mute.
        long durationMs = minutes <= 0 ? TimeFormat.DURATION_PERMANENT : minutes * 60_000L;
        MuteManager.getInstance().mute(id, sourceName(src),
                Component.translatable("aap.misc.admin_action").getString(), durationMs);

        // The label looks at the computed milliseconds, not at `minutes`. For example, 15 minutes
        // gives 900,000 ms and a formatted duration.
        String durLabel = durationMs <= 0
                ? Component.translatable("aap.jail.permanent").getString()
                : TimeFormat.duration(durationMs);
        src.sendSuccess(() -> Component.translatable("aap.mute.success", name, durLabel)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ---------------------------------------------------------------------
    // /aap unmute
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> unmuteCmd() {
        return Commands.literal("unmute")
                .requires(src -> can(src, AdminPermissions.MUTE))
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
                            if (!MuteManager.getInstance().unmute(id)) {
                                src.sendFailure(Component.translatable("aap.mute.not_muted", name));
                                return 0;
                            }
                            src.sendSuccess(() -> Component.translatable("aap.mute.unmute.success", name)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    // ---------------------------------------------------------------------
    // /aap ban
    // ---------------------------------------------------------------------

    /** Preset durations offered as tab-completion examples for the ban command. */
    private static final SuggestionProvider<CommandSourceStack> DURATION_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    new String[]{"30m", "1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d", "permanent"},
                    builder);

    /**
     * Gated by the ban permission. Only two shapes exist: `player` alone, or `player` followed by
     * one greedy string that `doBanFromTail` splits itself, because Brigadier cannot have an
     * optional word in front of a greedy argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> banCmd() {
        return Commands.literal("ban")
                .requires(src -> can(src, AdminPermissions.BAN))
                // /aap ban <player> [duration] [reason]
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        // Bare /aap ban <player> -> permanent, default reason.
                        .executes(ctx -> doBan(ctx, TimeFormat.DURATION_PERMANENT, null))
                        // Greedy tail: an optional duration token followed by the
                        // reason (may contain spaces). Parsed in doBanFromTail.
                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                .suggests(DURATION_SUGGESTIONS)
                                .executes(AdminPanelCommand::doBanFromTail)));
    }

    /**
     * Parses the greedy {@code <duration> [reason]} tail: the first whitespace
     * token is the duration (e.g. {@code 30m}/{@code 1d}/{@code permanent}),
     * and everything after is the reason. If the first token is not a duration,
     * the ENTIRE tail is treated as the reason and the ban is permanent (so
     * {@code /aap ban Bob Griefing} still works).
     */
    private static int doBanFromTail(CommandContext<CommandSourceStack> ctx) {
        // Trimming first means leading spaces do not make the first token empty. For `"  7d
        // Griefing spawn "`, the token is `"7d"` and the rest is `"Griefing spawn"`.
        String tail = StringArgumentType.getString(ctx, "args").trim();
        // With no space, as in `"30m"`, the whole tail is the token and the rest is null, so
        // `doBan` falls back to the default reason.
        int space = tail.indexOf(' ');
        String token = space < 0 ? tail : tail.substring(0, space);
        String rest = space < 0 ? null : tail.substring(space + 1).trim();

        // Whether a token counts as a duration is left entirely to `TimeFormat`. Only the
        // `DURATION_INVALID` sentinel sends the text down the reason-only path.
        long parsed = TimeFormat.parseDuration(token);
        if (parsed == TimeFormat.DURATION_INVALID) {
            // Not a duration -> the whole tail is the reason; ban permanently.
            return doBan(ctx, TimeFormat.DURATION_PERMANENT, tail);
        }
        return doBan(ctx, parsed, rest);
    }

    /**
     * Issues the ban and kicks the target if they're online.
     * {@code durationMs <= 0} means permanent.
     */
    private static int doBan(CommandContext<CommandSourceStack> ctx, long durationMs, String reasonInput) {
        // Resolves the target, refuses self-bans and double bans, then works out the expiry. It
        // adds a vanilla ban-list entry, kicks the target if they are online, writes an audit
        // record and reports to the source. Every failure returns 0 before the ban list is
        // touched.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        String name = StringArgumentType.getString(ctx, "player");

        // Resolve a UUID: prefer the live online player so we can kick them; fall
        // back to the offline name cache. A name missing from the cache can't be
        // banned by name -- surface a clean feedback line.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        UUID id;
        String profileName;
        if (online != null) {
            // An online target supplies both its UUID and its profile name, so the entry carries
            // the exact name casing.
            id = online.getUUID();
            profileName = online.getGameProfile().getName();
        } else {
            id = resolveOfflineUuid(server, name);
            if (id == null) {
                src.sendFailure(Component.translatable("aap.error.invalid_target"));
                return 0;
            }
            // For an offline target, the name stored in the ban entry comes from the cache by
            // UUID, or is the short UUID prefix if the cache has no name.
            profileName = nameFor(server, id);
        }

        // Never let an admin ban themselves.
        ServerPlayer self = src.getPlayer();
        if (self != null && self.getUUID().equals(id)) {
            src.sendFailure(Component.translatable("aap.ban.self"));
            return 0;
        }

        // A profile is built from the resolved id and name, so the ban list is checked and written
        // the same way whether the target was online or offline.
        GameProfile profile = new GameProfile(id, profileName);
        UserBanList bans = server.getPlayerList().getBans();
        // A player who is already banned is refused, and the existing entry, its expiry and its
        // reason are left untouched.
        if (bans.isBanned(profile)) {
            src.sendFailure(Component.translatable("aap.ban.already", profileName));
            return 0;
        }

        // `permanent` can change further down when the expiry overflows, and the final label and
        // the kick screen both read the updated value.
        boolean permanent = durationMs <= 0;
        // No reason given -> a default "Admin Action".
        String reason = (reasonInput == null || reasonInput.isBlank())
                ? Component.translatable("aap.misc.admin_action").getString()
                : reasonInput.trim();
        Date created = new Date();
        Date expires = null;
        if (!permanent) {
            // If the sum passes `Long.MAX_VALUE`, it wraps to a negative number that is no later
            // than `created`. A duration of `Long.MAX_VALUE` ms, for example, leaves `expires`
            // null and is treated as permanent.
            long expiry = created.getTime() + durationMs;
            // A duration so large it overflows the epoch is effectively permanent.
            if (expiry <= created.getTime()) {
                permanent = true;
            } else {
                expires = new Date(expiry);
            }
        }

        // A null `expires` is the vanilla ban list's way of marking a permanent ban. The source
        // name is stored as who issued the ban.
        bans.add(new UserBanListEntry(profile, created, sourceName(src), expires, reason));

        // Kick the live player at once so the ban takes effect immediately.
        if (online != null) {
            online.connection.disconnect(banScreen(reason, expires));
        }

        final String durLabel = permanent
                ? Component.translatable("aap.jail.permanent").getString()
                : TimeFormat.duration(durationMs);
        // Audit-log the ban.
        AuditLog.getInstance().record(sourceName(src), "BAN", id, profileName, durLabel + " | " + reason);
        src.sendSuccess(() -> Component.translatable("aap.ban.success", profileName, durLabel, reason)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** The kick screen of a command-issued ban: reason plus an absolute expiry. */
    private static net.minecraft.network.chat.MutableComponent banScreen(String reason, Date expires) {
        // Builds a red header, a grey reason line and, for timed bans only, a grey line with the
        // absolute expiry. Each translation is flattened to a plain string on the server before
        // being wrapped in a literal, so the disconnect text arrives already resolved.
        net.minecraft.network.chat.MutableComponent msg = Component.literal(
                        Component.translatable("aap.ban.screen.header").getString())
                .withStyle(ChatFormatting.RED);
        msg.append("\n")
                .append(Component.literal(Component.translatable("aap.ban.screen.reason", reason)
                        .getString()).withStyle(ChatFormatting.GRAY));
        // A permanent ban has a null `expires`, so its screen ends after the reason line.
        if (expires != null) {
            msg.append("\n")
                    .append(Component.literal(Component.translatable("aap.ban.screen.expires",
                            TimeFormat.absolute(expires.getTime())).getString()).withStyle(ChatFormatting.GRAY));
        }
        return msg;
    }

    // ---------------------------------------------------------------------
    // /aap unban
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> unbanCmd() {
        // Works out a UUID online-first, then from the cache, and finally by reading the argument
        // as a raw UUID string. An id is given up only when all three fail. The ban must then
        // exist for the rebuilt profile before it is removed and audited.
        return Commands.literal("unban")
                .requires(src -> can(src, AdminPermissions.BAN))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            MinecraftServer server = src.getServer();
                            String name = StringArgumentType.getString(ctx, "player");
                            UserBanList bans = server.getPlayerList().getBans();

                            // Try to resolve a live/cached UUID. A banlist entry may
                            // outlive the name cache, so fall back to reading the
                            // argument as a raw UUID.
                            UUID id = resolveAnyUuid(server, name);
                            if (id == null) {
                                id = tryParseUuid(name);
                            }
                            if (id == null) {
                                src.sendFailure(Component.translatable("aap.ban.not_banned", name));
                                return 0;
                            }
                            // The display name is looked up again from the id, so a raw UUID
                            // argument still produces a readable name in the audit record and the
                            // feedback when the cache knows it.
                            String profileName = nameFor(server, id);
                            GameProfile profile = new GameProfile(id, profileName);
                            if (!bans.isBanned(profile)) {
                                src.sendFailure(Component.translatable("aap.ban.not_banned", name));
                                return 0;
                            }
                            // Removal uses the same rebuilt profile that `isBanned` just
                            // confirmed.
                            bans.remove(profile);
                            AuditLog.getInstance().record(sourceName(src), "UNBAN", id, profileName, "");
                            src.sendSuccess(() -> Component.translatable("aap.ban.unban.success", profileName)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    /** Parses a UUID string, or {@code null} if it isn't one. */
    private static UUID tryParseUuid(String s) {
        // `UUID.fromString` throws `IllegalArgumentException` on malformed text. That exception is
        // turned into null, so callers can chain this after name lookups.
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // /aap warn (<player> reason) and /aap warnoffline (<name> reason)
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> warnCmd() {
        // Online-only warn: `EntityArgument.player()` requires a live target. The warn is stored,
        // the target gets a red bold title and a chat line naming the issuer, and the source is
        // told it succeeded.
        return Commands.literal("warn")
                .requires(src -> can(src, AdminPermissions.WARN_EDIT))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // The reason is a greedy string, so everything after the
                                    // player argument, spaces included, goes into the stored
                                    // warning.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    String reason = StringArgumentType.getString(ctx, "reason");
                                    WarnManager.getInstance().addWarn(target.getUUID(), reason, sourceName(src));
                                    // Only the title text packet is sent here, with no timing
                                    // packet, unlike `announce`.
                                    target.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("aap.warn.title")
                                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
                                    target.sendSystemMessage(Component.translatable("aap.warn.notification", sourceName(src))
                                            .withStyle(ChatFormatting.RED));
                                    src.sendSuccess(() -> Component.translatable("aap.warn.success")
                                            .withStyle(ChatFormatting.GREEN), true);
                                    return 1;
                                })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> warnofflineCmd() {
        // Takes a plain word and resolves it online-first and then through the cache, so it also
        // works for players who are logged off. No title or chat notice is sent, even when the
        // named player happens to be online.
        return Commands.literal("warnoffline")
                .requires(src -> can(src, AdminPermissions.WARN_EDIT))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    String reason = StringArgumentType.getString(ctx, "reason");
                                    // An unknown name stops the command before any warning is
                                    // written.
                                    UUID id = resolveAnyUuid(src.getServer(), name);
                                    if (id == null) {
                                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                                        return 0;
                                    }
                                    WarnManager.getInstance().addWarn(id, reason, sourceName(src));
                                    src.sendSuccess(() -> Component.translatable("aap.warn.success")
                                            .withStyle(ChatFormatting.GREEN), true);
                                    return 1;
                                })));
    }

    // ---------------------------------------------------------------------
    // /aap warnlist / checkwarn / delwarn / clearwarns
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> warnlistCmd() {
        // Lists every stored warning for a name, numbered from 1, with its reason and issuer. This
        // reads `getWarns` directly, so unlike `checkwarn` it does not filter through
        // `WarnPolicy`. Having no warnings is reported as a failure.
        return Commands.literal("warnlist")
                .requires(src -> can(src, AdminPermissions.WARN_VIEW))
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
                            // The header and the numbering both use the size and order of this
                            // list as `WarnManager` returns it.
                            List<WarnManager.WarnEntry> warns = WarnManager.getInstance().getWarns(id);
                            if (warns.isEmpty()) {
                                src.sendFailure(Component.translatable("aap.error.no_warns"));
                                return 0;
                            }
                            src.sendSuccess(() -> Component.translatable("aap.warn.list_console", name, warns.size())
                                    .withStyle(ChatFormatting.GOLD), false);
                            int i = 1;
                            for (WarnManager.WarnEntry w : warns) {
                                // The index is copied into a fresh local because the feedback
                                // lambda can only capture effectively final values, which the
                                // running counter `i` is not.
                                int idx = i++;
                                src.sendSuccess(() -> Component.literal(" #" + idx + " ")
                                        .append(Component.translatable("aap.warn.item.reason", w.reason()))
                                        .append(" — ")
                                        .append(Component.translatable("aap.warn.item.by", w.by()))
                                        .withStyle(ChatFormatting.GRAY), false);
                            }
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> checkwarnCmd() {
        // Has no `requires`, so any player can run it, but it only ever shows the caller's own
        // warnings. The console gets the player-only failure.
        return Commands.literal("checkwarn")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayer();
                    if (player == null) {
                        ctx.getSource().sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    // Only warnings that `WarnPolicy.filterActive` keeps are counted and shown,
                    // each with its absolute date. An empty result gets a green no-warnings line
                    // and still returns 1.
                    List<WarnManager.WarnEntry> active = WarnPolicy.filterActive(
                            WarnManager.getInstance().getWarns(player.getUUID()));
                    if (active.isEmpty()) {
                        player.sendSystemMessage(Component.translatable("aap.warn.list.empty").withStyle(ChatFormatting.GREEN));
                        return 1;
                    }
                    player.sendSystemMessage(Component.translatable("aap.warn.join.header", active.size())
                            .withStyle(ChatFormatting.RED));
                    int i = 1;
                    for (WarnManager.WarnEntry w : active) {
                        int idx = i++;
                        player.sendSystemMessage(Component.literal(" #" + idx + " ")
                                .append(Component.translatable("aap.warn.item.reason", w.reason()))
                                .append(" — ")
                                .append(Component.translatable("aap.warn.item.date", TimeFormat.absolute(w.timestamp())))
                                .withStyle(ChatFormatting.GRAY));
                    }
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> delwarnCmd() {
        // The parser rejects indexes below 1. Whether a given index exists is decided only by
        // `removeWarn`, and its false result becomes the invalid-index failure.
        return Commands.literal("delwarn")
                .requires(src -> can(src, AdminPermissions.WARN_EDIT))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .then(Commands.argument("index", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    String name = StringArgumentType.getString(ctx, "player");
                                    int index = IntegerArgumentType.getInteger(ctx, "index");
                                    UUID id = resolveAnyUuid(src.getServer(), name);
                                    if (id == null) {
                                        src.sendFailure(Component.translatable("aap.error.invalid_target"));
                                        return 0;
                                    }
                                    // The index is passed on unchanged, the same 1-based number
                                    // the user typed.
                                    if (!WarnManager.getInstance().removeWarn(id, index)) {
                                        src.sendFailure(Component.translatable("aap.error.invalid_index"));
                                        return 0;
                                    }
                                    src.sendSuccess(() -> Component.translatable("aap.warn.deleted", index, name)
                                            .withStyle(ChatFormatting.GREEN), true);
                                    return 1;
                                })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> clearwarnsCmd() {
        // Removes all of a player's warnings at once. The count returned by `clearWarns` decides
        // the outcome: 0 is a failure, and any other number is echoed in the success message.
        return Commands.literal("clearwarns")
                .requires(src -> can(src, AdminPermissions.WARN_EDIT))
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
                            // `removed` is assigned once and never changed, so the feedback lambda
                            // can capture it directly.
                            int removed = WarnManager.getInstance().clearWarns(id);
                            if (removed == 0) {
                                src.sendFailure(Component.translatable("aap.error.no_warns"));
                                return 0;
                            }
                            src.sendSuccess(() -> Component.translatable("aap.warn.cleared", name, removed)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    // ---------------------------------------------------------------------
    // /aap announce
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> announceCmd() {
        // Sends the trimmed text as a gold bold on-screen title to every player online at that
        // moment, then reports how many received it.
        return Commands.literal("announce")
                .requires(src -> can(src, AdminPermissions.ANNOUNCE))
                .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // A greedy argument made only of spaces trims to empty and is refused,
                            // so nobody is sent an empty title.
                            String text = StringArgumentType.getString(ctx, "text").trim();
                            if (text.isEmpty()) {
                                src.sendFailure(Component.translatable("aap.announce.empty"));
                                return 0;
                            }
                            List<ServerPlayer> players = src.getServer().getPlayerList().getPlayers();
                            Component title = Component.literal(text)
                                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
                            for (ServerPlayer p : players) {
                                p.connection.send(new ClientboundSetTitleTextPacket(title));
                                // The timing packet is in ticks: 10 to fade in, 70 to stay, 20 to
                                // fade out, which at 20 ticks per second is 0.5 s, 3.5 s and 1 s.
                                p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                            }
                            // The count is taken from the same list the loop iterated, so it
                            // matches the number of players who were sent packets.
                            int count = players.size();
                            src.sendSuccess(() -> Component.translatable("aap.announce.success", count)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    // ---------------------------------------------------------------------
    // /aap setnextspawn / clearnextspawn / nextspawnlist
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> setnextspawnCmd() {
        // Needs a player source, because the executing admin is passed to `setFromAdmin` along
        // with the target's UUID. The target only has to be known online or in the profile cache.
        return Commands.literal("setnextspawn")
                .requires(src -> can(src, AdminPermissions.NEXT_SPAWN))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer admin = src.getPlayer();
                            // The player check comes before the name is resolved, so the console
                            // is refused even when the name is valid.
                            if (admin == null) {
                                src.sendFailure(Component.translatable("aap.error.player_only"));
                                return 0;
                            }
                            String name = StringArgumentType.getString(ctx, "player");
                            UUID id = resolveAnyUuid(src.getServer(), name);
                            if (id == null) {
                                src.sendFailure(Component.translatable("aap.error.invalid_target"));
                                return 0;
                            }
                            // The stored spawn point is built by the manager from the admin
                            // object. This command passes no coordinates of its own.
                            NextSpawnManager.getInstance().setFromAdmin(id, admin);
                            src.sendSuccess(() -> Component.translatable("aap.nextspawn.set", name)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> clearnextspawnCmd() {
        // A false result from `clear` means nothing was stored for that UUID, which is reported
        // separately from an unknown name.
        return Commands.literal("clearnextspawn")
                .requires(src -> can(src, AdminPermissions.NEXT_SPAWN))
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
                            // Removal is by UUID, so a point set while the player was cached under
                            // an old name can still be cleared under their new one.
                            if (!NextSpawnManager.getInstance().clear(id)) {
                                src.sendFailure(Component.translatable("aap.nextspawn.none", name));
                                return 0;
                            }
                            src.sendSuccess(() -> Component.translatable("aap.nextspawn.cleared", name)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> nextspawnlistCmd() {
        // Prints every stored spawn point as name, dimension and block coordinates. An empty store
        // gives one grey line and counts as success.
        return Commands.literal("nextspawnlist")
                .requires(src -> can(src, AdminPermissions.NEXT_SPAWN))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    Map<UUID, NextSpawnManager.SpawnPoint> all = NextSpawnManager.getInstance().getAll();
                    if (all.isEmpty()) {
                        src.sendSuccess(() -> Component.translatable("aap.nextspawn.list.empty")
                                .withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    }
                    src.sendSuccess(() -> Component.translatable("aap.nextspawn.list.header", all.size())
                            .withStyle(ChatFormatting.GOLD), false);
                    for (Map.Entry<UUID, NextSpawnManager.SpawnPoint> entry : all.entrySet()) {
                        NextSpawnManager.SpawnPoint sp = entry.getValue();
                        String displayName = nameFor(src.getServer(), entry.getKey());
                        // The `(int)` casts truncate toward zero, so x = -3.7 shows as -3 and 12.9
                        // shows as 12, not the floored block coordinate.
                        src.sendSuccess(() -> Component.literal(" - " + displayName + ": " + sp.dimension()
                                + " " + (int) sp.x() + "/" + (int) sp.y() + "/" + (int) sp.z())
                                .withStyle(ChatFormatting.GRAY), false);
                    }
                    return 1;
                });
    }

    // ---------------------------------------------------------------------
    // /aap loginqueue
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> loginqueueCmd() {
        // With no argument it reports whether the login queue is enabled. `on` and `off` go
        // through `setLoginQueue`.
        return Commands.literal("loginqueue")
                .requires(src -> can(src, AdminPermissions.LOGIN_QUEUE))
                .executes(ctx -> {
                    boolean enabled = AdminConfig.get().loginQueueEnabled;
                    ctx.getSource().sendSuccess(() -> Component.translatable("aap.loginqueue.status",
                                    Component.translatable(enabled ? "aap.misc.yes" : "aap.misc.no"))
                            .withStyle(ChatFormatting.AQUA), false);
                    return 1;
                })
                .then(Commands.literal("on").executes(ctx -> setLoginQueue(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> setLoginQueue(ctx, false)));
    }

    /**
     * Writes the flag into the live config object and then saves, so the setting takes effect
     * immediately and survives later reloads.
     */
    private static int setLoginQueue(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        AdminConfig.get().loginQueueEnabled = enabled;
        AdminConfig.save();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        enabled ? "aap.loginqueue.enabled" : "aap.loginqueue.disabled")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ---------------------------------------------------------------------
    // /aap staffchat   and   /aap staff
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> staffchatCmd() {
        // Toggles staff-chat mode for the executing player only. The reply comes from the state
        // `toggle` returns after switching.
        return Commands.literal("staffchat")
                .requires(src -> can(src, AdminPermissions.STAFFCHAT))
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayer();
                    if (player == null) {
                        ctx.getSource().sendFailure(Component.translatable("aap.error.player_only"));
                        return 0;
                    }
                    // `toggle` both flips and returns the new state, so no separate read is needed
                    // to pick the message.
                    boolean nowEnabled = StaffChatManager.toggle(player.getUUID());
                    player.sendSystemMessage(Component.translatable(
                                    nowEnabled ? "aap.staff.chat.enabled" : "aap.staff.chat.disabled")
                            .withStyle(ChatFormatting.GOLD));
                    return 1;
                });
    }

    /**
     * Lists the online staff that `StaffChatManager` reports, with a count header. An empty list
     * gives one grey line and counts as success.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> staffCmd() {
        return Commands.literal("staff")
                .requires(src -> can(src, AdminPermissions.STAFFCHAT))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // Who counts as staff is decided entirely by `StaffChatManager.onlineStaff`.
                    List<ServerPlayer> staff = StaffChatManager.onlineStaff(src.getServer());
                    if (staff.isEmpty()) {
                        src.sendSuccess(() -> Component.translatable("aap.staff.none_online")
                                .withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    }
                    src.sendSuccess(() -> Component.translatable("aap.staff.online", staff.size())
                            .withStyle(ChatFormatting.GOLD), false);
                    for (ServerPlayer p : staff) {
                        src.sendSuccess(() -> Component.literal(" - " + p.getGameProfile().getName())
                                .withStyle(ChatFormatting.GRAY), false);
                    }
                    return 1;
                });
    }

    /**
     * Gated by the jail permission. With no argument the caller's own player is passed on, which
     * is null for the console. With an argument the parser guarantees one online player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> givebatonCmd() {
        return Commands.literal("givebaton")
                .requires(src -> can(src, AdminPermissions.JAIL))
                .executes(ctx -> giveBaton(ctx, ctx.getSource().getPlayer()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> giveBaton(ctx, EntityArgument.getPlayer(ctx, "player"))));
    }

    /**
     * Gives one jail baton to the target. The target, not the source, is sent the confirmation.
     */
    private static int giveBaton(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        CommandSourceStack src = ctx.getSource();
        // A null target only happens when the console used the bare form, so the player-only
        // message fits that case.
        if (target == null) {
            src.sendFailure(Component.translatable("aap.error.player_only"));
            return 0;
        }
        ItemStack stack = new ItemStack(AAPItems.JAIL_BATON.get());
        // When `Inventory.add` returns false, the stack is dropped into the world by the target
        // instead, so the item is not lost.
        if (!target.getInventory().add(stack)) {
            target.drop(stack, false);
        }
        target.sendSystemMessage(Component.translatable("aap.baton.given").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    // ---------------------------------------------------------------------
    // /aap nametag
    // ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> nametagCmd() {
        // Three forms follow a name: `clear` removes the style, `solid <color>` sets one colour,
        // and `rainbow` takes an optional base colour. Each path stores the change and then
        // broadcasts it for that UUID.
        return Commands.literal("nametag")
                .requires(src -> can(src, AdminPermissions.NAMETAG_EDIT))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ANY_NAMES)
                        .then(Commands.literal("clear").executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            String name = StringArgumentType.getString(ctx, "player");
                            UUID id = resolveAnyUuid(src.getServer(), name);
                            if (id == null) {
                                src.sendFailure(Component.translatable("aap.error.invalid_target"));
                                return 0;
                            }
                            // The style is removed from the store before the broadcast, so the
                            // update that is sent reflects the cleared state.
                            NameTagManager.getInstance().clearStyle(id);
                            // This broadcast goes out even for offline UUIDs. What it does for a
                            // player who is not online is up to `NameTagManager`.
                            NameTagManager.getInstance().broadcastUpdate(src.getServer(), id);
                            src.sendSuccess(() -> Component.translatable("aap.nametag.cleared", name)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }))
                        .then(Commands.literal("solid")
                                .then(Commands.argument("color", StringArgumentType.greedyString())
                                        .executes(ctx -> applyNameTag(ctx, NameTagEffect.SOLID))))
                        .then(Commands.literal("rainbow")
                                .executes(ctx -> applyNameTag(ctx, NameTagEffect.RAINBOW))
                                .then(Commands.argument("color", StringArgumentType.greedyString())
                                        .executes(ctx -> applyNameTag(ctx, NameTagEffect.RAINBOW)))));
    }

    /**
     * Shared by the `solid` and `rainbow` branches. It resolves the target, reads an optional
     * colour, builds a solid style with that colour, switches its effect to the requested one, and
     * stores and broadcasts the result.
     */
    private static int applyNameTag(CommandContext<CommandSourceStack> ctx, NameTagEffect effect) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        UUID id = resolveAnyUuid(src.getServer(), name);
        if (id == null) {
            src.sendFailure(Component.translatable("aap.error.invalid_target"));
            return 0;
        }
        // White is the colour used when the `rainbow` form has no colour argument.
        int rgb = NameTagStyle.WHITE;
        try {
            String color = StringArgumentType.getString(ctx, "color");
            // Brigadier's `getString` throws `IllegalArgumentException` when the node that ran has
            // no `color` argument, which is how the bare rainbow form is detected.
            rgb = parseColor(color);
        } catch (IllegalArgumentException ignored) {
            // No color argument (bare /nametag rainbow).
        }
        // Every style starts as a solid one, and the effect is then replaced. A rainbow with
        // `#00FF00` keeps 0x00FF00 as its stored colour.
        NameTagStyle style = NameTagStyle.solid(rgb).withEffect(effect);
        NameTagManager.getInstance().setStyle(id, style);
        NameTagManager.getInstance().broadcastUpdate(src.getServer(), id);
        src.sendSuccess(() -> Component.translatable("aap.nametag.updated", name)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * With no argument it reports whether name tags hide behind walls. `on` and `off` go through
     * `setNameTagHide`.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> nametaghideCmd() {
        return Commands.literal("nametaghide")
                .requires(src -> can(src, AdminPermissions.NAMETAG_HIDE))
                .executes(ctx -> {
                    boolean enabled = NameTagManager.getInstance().isHideEnabled();
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                    enabled ? "aap.nametag.hide.enabled" : "aap.nametag.hide.disabled")
                            .withStyle(ChatFormatting.AQUA), false);
                    return 1;
                })
                .then(Commands.literal("on").executes(ctx -> setNameTagHide(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> setNameTagHide(ctx, false)));
    }

    /**
     * Sets the flag on the live manager and also in the saved config, so the current session and
     * later reloads agree.
     */
    private static int setNameTagHide(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        // The manager is updated before the config is saved, so an exception during the save still
        // leaves the live setting applied.
        NameTagManager.getInstance().setHideEnabled(enabled);
        AdminConfig.get().nameTagHideBehindWalls = enabled;
        AdminConfig.save();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        enabled ? "aap.nametag.hide.enabled" : "aap.nametag.hide.disabled")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ---------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------

    /** Permission check tolerant of both player and console sources. */
    private static boolean can(CommandSourceStack src, AdminPermissions perm) {
        // A player source is checked against the mod's own permission rule. Any other source falls
        // back to vanilla op level 2, so the result depends on which kind of source is running the
        // command.
        ServerPlayer player = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        if (player != null) {
            // For players, `perm.check` alone decides, and vanilla op level is not consulted in
            // this branch.
            return perm.check(player);
        }
        // Console / command block: fall back to standard op level 2.
        return src.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }

    /** Textual name of the command source, for audit and feedback fields. */
    private static String sourceName(CommandSourceStack src) {
        // A player is named by their profile name. Other sources use `getTextName`, so issuer
        // fields in the stored records are always non-empty text from the source.
        ServerPlayer player = src.getPlayer();
        if (player != null) {
            return player.getGameProfile().getName();
        }
        return src.getTextName();
    }

    /** Resolves a name to an online player's UUID, or {@code null}. */
    private static UUID resolveOnlineUuid(MinecraftServer server, String name) {
        // `getPlayerByName` only finds players connected right now, so this returns null for
        // anyone offline.
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        return p == null ? null : p.getUUID();
    }

    /** Resolves a name to an offline (previously seen) player's UUID, or {@code null}. */
    private static UUID resolveOfflineUuid(MinecraftServer server, String name) {
        // A null profile cache is treated like a cache miss, giving null rather than an exception.
        Optional<GameProfile> profile = server.getProfileCache() == null
                ? Optional.empty()
                : server.getProfileCache().get(name);
        return profile.map(GameProfile::getId).orElse(null);
    }

    /** Online-first name resolution, falling back to the offline cache. */
    private static UUID resolveAnyUuid(MinecraftServer server, String name) {
        // Online players win, so a live player is used over any stale cache entry under the same
        // name.
        UUID online = resolveOnlineUuid(server, name);
        if (online != null) {
            return online;
        }
        return resolveOfflineUuid(server, name);
    }

    /** Best-effort display name for a UUID (online player, cached profile, or shortened UUID). */
    private static String nameFor(MinecraftServer server, UUID id) {
        // Tries the live player first, then the cached profile's name, and finally falls back to
        // the first eight characters of the UUID string. For `123e4567-e89b-...` that shows
        // `123e4567`.
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) {
            return p.getGameProfile().getName();
        }
        Optional<GameProfile> profile = server.getProfileCache() == null
                ? Optional.empty()
                : server.getProfileCache().get(id);
        // A cached profile can have a null name, and that case also falls through to the UUID
        // prefix.
        if (profile.isPresent() && profile.get().getName() != null) {
            return profile.get().getName();
        }
        // `toString` always yields the standard 36-character form, so taking the first eight
        // characters cannot go out of range.
        return id.toString().substring(0, 8);
    }

    /**
     * Parses a hex RGB color ("#FF0000" / "FF0000" / "RED") into a 24-bit int.
     * Accepts raw hex or a Minecraft chat-color name as a convenient fallback.
     */
    private static int parseColor(String input) {
        // Blank or null input gives white. Other input is tried as hex first and then as a
        // chat-colour name, and white is returned if neither matches.
        if (input == null || input.isBlank()) {
            return NameTagStyle.WHITE;
        }
        String s = input.trim();
        // Only one leading `#` is removed, so `"#FF0000"` and `"FF0000"` parse the same.
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        try {
            // The mask keeps the low 24 bits. `"1FFFFFF"` gives 0xFFFFFF, and `"-1"` parses to -1,
            // which also masks to 0xFFFFFF.
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            // Not hex; try a Minecraft color name (RED, AQUA, ...).
            ChatFormatting fmt = ChatFormatting.getByName(input.trim().toLowerCase().replace('-', '_'));
            // The name lookup uses the original trimmed input, lowercased with hyphens turned into
            // underscores, so `"Dark-Red"` becomes `"dark_red"`. Formatting codes that are not
            // colours, or that have no RGB value, fall back to white.
            if (fmt != null && fmt.isColor() && fmt.getColor() != null) {
                return fmt.getColor();
            }
            return NameTagStyle.WHITE;
        }
    }

    /** Merges online player names with the offline name cache for tab-completion. */
    private static CompletableFuture<Suggestions> suggestAnyNames(CommandContext<CommandSourceStack> ctx,
                                                                  SuggestionsBuilder builder) {
        // A `LinkedHashSet` removes duplicates between online and cached names while keeping
        // online players first in the suggestion list.
        Set<String> names = new LinkedHashSet<>();
        MinecraftServer server = ctx.getSource().getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            names.add(p.getGameProfile().getName());
        }
        // Any exception from the offline store is swallowed, so tab-completion still offers online
        // names instead of failing.
        try {
            for (OfflinePlayerManager.CachedPlayerSummary s : OfflinePlayerManager.getInstance().getAllOfflinePlayers()) {
                if (s.name() != null && !s.name().isBlank()) {
                    names.add(s.name());
                }
            }
        } catch (Exception ignored) {
            // Offline cache unavailable; online names are still suggested.
        }
        // `SharedSuggestionProvider.suggest` filters these names against what the user has typed
        // so far in this argument.
        return SharedSuggestionProvider.suggest(new ArrayList<>(names), builder);
    }
}
