/*
 * Builds the Brigadier tree for the trap command and turns each subcommand into a call on the
 * TrapManager singleton, reporting the outcome to the command source. One permission check gates
 * the whole tree: players are tested against the TRAP permission, and other sources need
 * gamemaster level. Placing a trap also writes an audit record, while listing and clearing only
 * send feedback. Handlers return 1 on success and 0 on a failed placement, and that value becomes
 * the command's result.
 */
package com.velvinex.aap.command;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.TrapManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Trap commands.
 *
 * Subcommands:
 *  trap [player]          — place a trap for the target
 *  trap [player] [ore]    — place a trap, passing an ore filter to the trap manager
 *  trap list              — every armed and sprung trap
 *  trap clear             — remove all traps
 *  trap clear [player]    — remove only that target's trap
 */
public final class TrapCommands {

    private TrapCommands() {}

    /**
     * The literals list and clear are siblings of the player argument, and Brigadier prefers a
     * literal that matches the input, so typing list or clear runs those subcommands instead of
     * targeting a player with that name. The ore argument is a greedy string, so everything after
     * the player, spaces included, reaches the trap manager as one filter string; without it,
     * place receives null.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> trap() {
        return Commands.literal("trap")
                .requires(src -> can(src, AdminPermissions.TRAP))

                .then(Commands.literal("list").executes(TrapCommands::list))

                .then(Commands.literal("clear")
                        .executes(ctx -> clear(ctx.getSource(), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> clear(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player")))))

                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> place(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player"), null))
                        .then(Commands.argument("ore", StringArgumentType.greedyString())
                                .executes(ctx -> place(
                                        ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        StringArgumentType.getString(ctx, "ore")))));
    }

    /**
     * src.getPlayer() is null when the command comes from the console or another non-player
     * source, so the manager receives a null admin and the audit entry uses the source's text name
     * instead.
     */
    private static int place(CommandSourceStack src, ServerPlayer target, String ore) {
        ServerPlayer admin = src.getPlayer();
        TrapManager.PlaceResult result = TrapManager.getInstance().place(admin, target, ore);
        switch (result) {
            case OK -> {
                // The true flag lets the server relay this feedback to other operators and the
                // log; the list output below passes false so it stays with the caller.
                src.sendSuccess(() -> Component
                        .translatable("aap.trap.placed", target.getGameProfile().getName())
                        .withStyle(ChatFormatting.GREEN), true);
                AuditLog.getInstance().record(
                        admin == null ? src.getTextName() : admin.getGameProfile().getName(),
                        "TRAP_PLACE", target.getUUID(), target.getGameProfile().getName(), "");
                return 1;
            }
            case TARGET_OFFLINE -> {
                src.sendFailure(Component.translatable("aap.error.invalid_target"));
                return 0;
            }
            // Any result other than OK and TARGET_OFFLINE is reported as no spot found.
            default -> {
                src.sendFailure(Component.translatable("aap.trap.no_spot"));
                return 0;
            }
        }
    }

    /**
     * An empty trap list still counts as success and returns 1; otherwise a header with the count
     * is followed by one line per trap, red once sprung and gray while armed.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        List<TrapManager.Trap> traps = TrapManager.getInstance().all();
        if (traps.isEmpty()) {
            src.sendSuccess(() -> Component.translatable("aap.trap.list.empty")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        src.sendSuccess(() -> Component
                .translatable("aap.trap.list.header", traps.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (TrapManager.Trap t : traps) {
            // The state text is resolved to a plain string first because the whole line is built
            // as one literal component; for a sprung trap it names who triggered it and how long
            // ago, through TimeFormat.relativeToNow.
            String state = t.triggered
                    ? Component.translatable("aap.trap.state.sprung",
                            t.triggeredBy,
                            TimeFormat.relativeToNow(t.triggeredAt)).getString()
                    : Component.translatable("aap.trap.state.armed").getString();
            src.sendSuccess(() -> Component.literal(
                    " - " + t.targetName + ": " + t.dimension + " " + t.coords() + " [" + state + "]")
                    .withStyle(t.triggered ? ChatFormatting.RED : ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * With no player given, the manager receives a null UUID and clears every trap; the reply
     * reports how many were removed, and the command returns 1 even when that count is 0.
     */
    private static int clear(CommandSourceStack src, ServerPlayer only) {
        int removed = TrapManager.getInstance().clear(src.getServer(),
                only == null ? null : only.getUUID());
        src.sendSuccess(() -> Component
                .translatable("aap.trap.cleared", removed)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * A player source is checked only against the given permission; any other source, such as the
     * console or a non-player entity running the command, needs gamemaster level (2) instead.
     */
    private static boolean can(CommandSourceStack src, AdminPermissions perm) {
        ServerPlayer player = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        return player != null ? perm.check(player) : src.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }
}
