/*
 * Captures chat for two kinds of pending admin prompt, enforces mutes and staff-chat routing,
 * blocks commands for jailed players, and runs per-player bookkeeping on login and logout.
 * startWarnSession and startSearchSession fill the two static session maps, which are keyed by the
 * admin's UUID. onChat removes the entry before handling it, so each session consumes exactly one
 * message. onChat checks warn session, search session, mute and staff chat in that order, stops at
 * the first match and cancels the normal broadcast. onQuit clears both sessions, so a pending
 * prompt never carries over to a later login.
 */
package com.velvinex.aap.event;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.gui.AdminPanelMenu;
import com.velvinex.aap.gui.PlayerDetailMenu;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.JailManager;
import com.velvinex.aap.util.LoginTracker;
import com.velvinex.aap.util.MuteManager;
import com.velvinex.aap.util.NameTagManager;
import com.velvinex.aap.util.NextSpawnManager;
import com.velvinex.aap.util.OfflinePlayerManager;
import com.velvinex.aap.util.StaffChatManager;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.WarnManager;
import com.velvinex.aap.util.WarnPolicy;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChatListener {

    /**
     * Concurrent maps let this static state be read and written from different event handlers
     * without outside locking; an entry lives only until the admin's next chat message or logout.
     */
    private static final Map<UUID, WarnSession> WARN_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Only the presence of the key matters; the stored value is always TRUE.
     */
    private static final Map<UUID, Boolean> SEARCH_SESSIONS = new ConcurrentHashMap<>();

    /** Begins a warn capture for {@code admin}; the next chat is consumed as the reason. */
    public static void startWarnSession(ServerPlayer admin, UUID targetUuid, String targetName) {
        if (admin == null || targetUuid == null) return;
        // Dropping any search session first keeps an admin in one capture mode at a time, so the
        // next message cannot be claimed by the other prompt.
        SEARCH_SESSIONS.remove(admin.getUUID());
        WARN_SESSIONS.put(admin.getUUID(), new WarnSession(targetUuid, targetName));
        admin.sendSystemMessage(Component.translatable("aap.warn.prompt")
                .withStyle(ChatFormatting.YELLOW));
        admin.sendSystemMessage(Component.translatable("aap.warn.prompt.cancel")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Begins a player-search capture for {@code admin}; the next chat becomes the query. */
    public static void startSearchSession(ServerPlayer admin) {
        if (admin == null) return;
        WARN_SESSIONS.remove(admin.getUUID());
        SEARCH_SESSIONS.put(admin.getUUID(), Boolean.TRUE);
        admin.sendSystemMessage(Component.translatable("aap.action.search.prompt")
                .withStyle(ChatFormatting.YELLOW));
    }

    public static boolean hasWarnSession(UUID id) {
        return id != null && WARN_SESSIONS.containsKey(id);
    }

    public static boolean hasSearchSession(UUID id) {
        return id != null && SEARCH_SESSIONS.containsKey(id);
    }

    public static void clearSessions(UUID id) {
        if (id == null) return;
        WARN_SESSIONS.remove(id);
        SEARCH_SESSIONS.remove(id);
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        if (sender == null) return;
        UUID id = sender.getUUID();
        String raw = event.getRawText();
        MinecraftServer server = sender.getServer();

        // Using remove rather than get makes the session one-shot: even a cancel or a blank reply
        // ends it, and the admin has to start a new session to try again.
        WarnSession warnSession = WARN_SESSIONS.remove(id);
        if (warnSession != null) {
            event.setCanceled(true);
            handleWarnInput(sender, warnSession, raw);
            return;
        }

        if (SEARCH_SESSIONS.remove(id) != null) {
            event.setCanceled(true);
            handleSearchInput(sender, raw);
            return;
        }

        // Sessions are checked before the mute, so a muted admin can still answer a warn or search
        // prompt; that reply is consumed and never broadcast.
        if (MuteManager.getInstance().isMuted(id)) {
            event.setCanceled(true);
            MuteManager.MuteEntry mute = MuteManager.getInstance().getMute(id);
            String remaining = mute == null || mute.permanent()
                    ? Component.translatable("aap.jail.permanent").getString()
                    : TimeFormat.duration(mute.remainingMs());
            String reason = mute == null || mute.reason() == null || mute.reason().isBlank()
                    ? Component.translatable("aap.misc.unknown").getString()
                    : mute.reason();
            sender.sendSystemMessage(Component.translatable("aap.mute.feedback",
                    remaining, reason).withStyle(ChatFormatting.RED));
            return;
        }

        // Staff chat is routed only when the server is known; a message that passes every check
        // above is left uncanceled and goes through normal chat.
        if (server != null && StaffChatManager.isEnabled(id)) {
            event.setCanceled(true);
            StaffChatManager.route(sender, raw, server);
            return;
        }
    }

    private void handleWarnInput(ServerPlayer admin, WarnSession session, String message) {
        // Typing cancel in any letter case, or a message that is blank after trimming, abandons
        // the warning; onChat has already removed the session, so nothing else needs undoing.
        if (message == null || message.equalsIgnoreCase("cancel")) {
            admin.sendSystemMessage(Component.translatable("aap.action.cancelled")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        String reason = message.trim();
        if (reason.isEmpty()) {
            admin.sendSystemMessage(Component.translatable("aap.action.cancelled")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        String by = admin.getGameProfile().getName();
        // The warning is stored under the target's UUID whether or not they are online; the title,
        // subtitle and chat notice go out only if the target is connected right now.
        WarnManager.getInstance().addWarn(session.targetUuid(), reason, by);

        MinecraftServer server = admin.getServer();
        if (server != null) {
            ServerPlayer target = server.getPlayerList().getPlayer(session.targetUuid());
            if (target != null) {
                target.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable("aap.warn.title")
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
                target.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.translatable("aap.warn.subtitle")
                                .withStyle(ChatFormatting.GOLD)));
                target.sendSystemMessage(Component.translatable("aap.warn.notification", by)
                        .withStyle(ChatFormatting.RED));
            }
        }

        admin.sendSystemMessage(Component.translatable("aap.warn.success")
                .withStyle(ChatFormatting.GREEN));
        // An admin with the OPEN permission is returned to the target's detail menu; online status
        // is looked up again here so the menu shows the current connection state.
        if (AdminPermissions.OPEN.check(admin)) {
            boolean online = server != null
                    && server.getPlayerList().getPlayer(session.targetUuid()) != null;
            PlayerDetailMenu.open(admin, session.targetUuid(),
                    session.targetName(), online);
        }
    }

    private void handleSearchInput(ServerPlayer admin, String message) {
        // Cancel clears the stored search, while any other text becomes the query after trimming,
        // so a blank message is stored as an empty query. In both cases the panel reopens if the
        // admin may open it.
        if (message == null || message.equalsIgnoreCase("cancel")) {
            AdminPanelMenu.clearSearch(admin.getUUID());
            admin.sendSystemMessage(Component.translatable("aap.action.cancelled")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            AdminPanelMenu.setSearch(admin.getUUID(), message.trim());
        }
        if (AdminPermissions.OPEN.check(admin)) AdminPanelMenu.open(admin);
    }

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        // Nothing is blocked unless jailBlockCommands is set in the config, and console and other
        // non-player sources are never blocked.
        if (!AdminConfig.get().jailBlockCommands) return;
        CommandContextBuilder<CommandSourceStack> context = event.getParseResults().getContext();
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return;
        if (!JailManager.getInstance().isJailed(player.getUUID())) return;

        String command = rootCommand(context);
        // Only the root command name is checked, so allowing a command allows every subcommand
        // under it; input with no parsed nodes yields null and is blocked.
        if (command != null && JailManager.getInstance().isCommandAllowed(command)) return;
        event.setCanceled(true);
        player.sendSystemMessage(Component.translatable("aap.jail.blocked.command")
                .withStyle(ChatFormatting.RED));
    }

    private static String rootCommand(CommandContextBuilder<CommandSourceStack> context) {
        List<ParsedCommandNode<CommandSourceStack>> nodes = context.getNodes();
        if (nodes.isEmpty()) return null;
        // The first parsed node is the root literal, so /msg Bob hi gives msg; lowercasing makes
        // the lookup case-insensitive on this side.
        String name = nodes.get(0).getNode().getName();
        return name == null ? null : name.toLowerCase();
    }

    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        MinecraftServer server = player.getServer();
        // The player's permission data is invalidated first, before any step below checks
        // permissions.
        AdminPermissions.invalidate(id);

        // Each step sits in its own try block, so a failing service only logs and the remaining
        // join steps still run.
        try {
            LoginTracker.getInstance().recordLogin(player);
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to record login for {}", id, e);
        }
        try {
            OfflinePlayerManager.getInstance().upsertName(id, player.getGameProfile().getName());
        } catch (Exception e) {
            AAPMod.LOGGER.debug("Failed to upsert offline name for {}", id, e);
        }
        try {
            NameTagManager mgr = NameTagManager.getInstance();
            mgr.syncTo(player);
            if (server != null) mgr.broadcastUpdate(server, id);
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to sync name tags for {}", id, e);
        }
        // A jailed player is handled by the jail manager — skip the
        // next-login spawn relocation for them.
        boolean jailed = JailManager.getInstance().handleLogin(player);
        if (!jailed) {
            try {
                NextSpawnManager.getInstance().consumeAndApply(player);
            } catch (Exception e) {
                AAPMod.LOGGER.warn("Failed to apply next-login spawn for {}", id, e);
            }
        }
        try {
            WarnPolicy.notifyOnJoin(player);
        } catch (Exception e) {
            AAPMod.LOGGER.debug("Failed to notify warns on join for {}", id, e);
        }
    }

    @SubscribeEvent
    public void onQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // Dropping both sessions here means a prompt left open at logout cannot capture the
        // player's first chat after a later login.
        clearSessions(id);
        try {
            LoginTracker.getInstance().recordLogout(player);
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to record logout for {}", id, e);
        }
        AdminPermissions.invalidate(id);
    }

    /**
     * The target name is kept beside the UUID so the detail menu can be reopened after the warning
     * without another lookup.
     */
    public record WarnSession(UUID targetUuid, String targetName) {}
}
