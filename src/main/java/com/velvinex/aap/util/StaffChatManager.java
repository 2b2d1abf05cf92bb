/*
 * Tracks which players have turned on staff-chat mode, in a static concurrent set that exists only
 * in memory and is empty after a restart. route builds one gold-styled "prefix name: message" line
 * and sends it to every online player with the STAFFCHAT or OPEN permission. route itself checks
 * neither the sender's toggle nor the sender's permission.
 */
package com.velvinex.aap.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class StaffChatManager {

    /**
     * Static and not written to disk.
     */
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    private StaffChatManager() {
    }

    /**
     * Returns the new state: the first call for an id gives true, the next gives false.
     */
    public static boolean toggle(UUID id) {
        if (id == null) return false;
        if (ENABLED.contains(id)) {
            ENABLED.remove(id);
            return false;
        }
        ENABLED.add(id);
        return true;
    }

    public static boolean isEnabled(UUID id) {
        return id != null && ENABLED.contains(id);
    }

    /**
     * Sets an explicit state; repeating the same value has no further effect.
     */
    public static void setEnabled(UUID id, boolean enabled) {
        if (id == null) return;
        if (enabled) {
            ENABLED.add(id);
        } else {
            ENABLED.remove(id);
        }
    }

    public static Set<UUID> enabled() {
        // An unmodifiable copy, so later toggles do not change what the caller holds.
        return Collections.unmodifiableSet(new HashSet<>(ENABLED));
    }

    public static List<ServerPlayer> onlineStaff(MinecraftServer server) {
        List<ServerPlayer> staff = new ArrayList<>();
        if (server == null) return staff;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Either permission is enough to receive staff messages.
            if (AdminPermissions.STAFFCHAT.check(player)
                    || AdminPermissions.OPEN.check(player)) {
                staff.add(player);
            }
        }
        return staff;
    }

    /**
     * Routes a chat message to the staff channel: every online staff member gets a copy
     * prefixed with the staff-chat tag.
     */
    public static void route(ServerPlayer sender, String message, MinecraftServer server) {
        if (sender == null || server == null) return;
        String name = sender.getGameProfile().getName();
        // A null name or message becomes empty, so a sender "Sam" with message "hi" yields "Sam:
        // hi".
        String body = (name == null ? "" : name) + ": " + (message == null ? "" : message);
        Component line = Component.translatable("aap.staff.prefix")
                .append(Component.literal(" " + body))
                .withStyle(ChatFormatting.GOLD);
        // The sender gets a copy only if they are staff themselves.
        for (ServerPlayer staff : onlineStaff(server)) {
            staff.sendSystemMessage(line);
        }
    }
}
