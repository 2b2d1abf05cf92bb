package com.velvinex.aap.command;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * {@code /gamemode <mode> [player]} — sets the gamemode of the sender or
 * of the given player. Each mode sub-command is gated by its own
 * permission from {@link AdminPermissions#forGameMode}, on top of the
 * generic {@link AdminPermissions#GAMEMODE} permission that gates the
 * parent command.
 */
public final class GameModeCommands {

    private GameModeCommands() {}

    /**
     * Builds the tree with one literal per GameType value, named by GameType.getName(). Both the
     * parent and each mode literal require GAMEMODE, and each mode also requires its own per-mode
     * permission, so a mode the sender lacks is hidden from the command tree.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> gamemode() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamemode")
            .requires(src -> canUse(src, AdminPermissions.GAMEMODE));

        for (GameType mode : GameType.values()) {
            // Self form: /gamemode creative — sets sender's gamemode.
            LiteralArgumentBuilder<CommandSourceStack> self = Commands.literal(mode.getName())
                .requires(src -> canUse(src, AdminPermissions.GAMEMODE)
                    && canUse(src, AdminPermissions.forGameMode(mode)))
                .executes(ctx -> apply(ctx, mode, null));

            // Target form: /gamemode creative <player> — sets the
            // specified online player's gamemode. The target's
            // permission is NOT checked here — the sender's is the
            // gate.
            self.then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> apply(ctx, mode, EntityArgument.getPlayer(ctx, "player"))));

            root.then(self);
        }
        return root;
    }

    /**
     * Shared handler. {@code explicitTarget} is null for the self form
     * (sender is both admin and target), non-null for the
     * /gamemode &lt;mode&gt; &lt;player&gt; form.
     */
    private static int apply(CommandContext<CommandSourceStack> ctx, GameType mode, ServerPlayer explicitTarget) {
        CommandSourceStack src = ctx.getSource();
        // A non-player source (console, command block) leaves admin null. It skips the per-mode
        // check below and is audited with a null actor.
        ServerPlayer admin = src.getEntity() instanceof ServerPlayer sp ? sp : null;

        // Per-mode permission gate for player senders; non-player
        // sources are not checked here.
        if (admin != null && !AdminPermissions.canSetGameMode(admin, mode)) {
            src.sendFailure(Component.translatable("aap.error.no_permission"));
            return 0;
        }

        // In the self form, a non-player source has no target, so it must use the player form or
        // get player_only.
        ServerPlayer target = explicitTarget != null ? explicitTarget : admin;
        if (target == null) {
            src.sendFailure(Component.translatable("aap.error.player_only"));
            return 0;
        }

        target.setGameMode(mode);
        Component modeName = Component.translatable("aap.gamemode.mode." + mode.getName());
        String targetName = target.getGameProfile().getName();
        // The change is applied before it is recorded, so the log lists only gamemodes that were
        // actually set.
        AuditLog.getInstance().record(admin, "GAMEMODE", target.getUUID(), targetName, mode.getName());
        src.sendSuccess(() -> Component.translatable(
            "aap.gamemode.set", targetName, modeName).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Players are judged only by their AdminPermissions node. Every other source needs the vanilla
     * gamemaster permission level instead.
     */
    private static boolean canUse(CommandSourceStack src, AdminPermissions perm) {
        ServerPlayer player = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        if (player != null) return perm.check(player);
        return src.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }
}
