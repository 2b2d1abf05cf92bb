/*
 * Enforces jails on a timer: each server tick bumps a counter, and every twentieth call does one
 * pass over all jailed entries. Each pass acts only on entries whose player is online. An expired
 * entry is released through JailManager. Otherwise, when proximity enforcement is on and a jail
 * location is set, a player in another dimension or outside the radius is teleported back and told
 * so. An exception in a pass is logged rather than thrown, so later ticks still run.
 */
package com.velvinex.aap.event;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.JailManager;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps jails in force while the server runs, checked once a second: releases online
 * players whose time is over and, with {@code jailEnforceProximity}, brings back those
 * further than {@code jailProximityRadius} blocks from the jail or in another dimension.
 */
public class JailEnforcer {

    /**
     * Twenty server ticks, which is one second at the normal rate of 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;

    private int ticks;

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The counter is reset before the try block, so a pass that throws still waits a full
        // interval before the next one.
        if (++ticks < CHECK_INTERVAL_TICKS) return;
        ticks = 0;
        try {
            MinecraftServer server = event.getServer();
            JailManager jail = JailManager.getInstance();
            AdminConfig.Data cfg = AdminConfig.get();
            JailManager.JailLocation loc = jail.getJailLocation();
            double radius = cfg.jailProximityRadius;
            for (Map.Entry<UUID, JailManager.JailEntry> e : jail.getAllJailed().entrySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
                // Offline players are skipped, so this pass releases an expired entry only while
                // its player is online.
                if (player == null) continue;
                if (e.getValue().expired()) {
                    jail.unjail(e.getKey(), server);
                    continue;
                }
                if (!cfg.jailEnforceProximity || loc == null) continue;
                // Dimensions are compared by their id strings. The squared distance is compared
                // with the squared radius, which avoids a square root: with a radius of 10, a
                // player 12 blocks away gives 144 > 100 and counts as away.
                boolean away = !player.serverLevel().dimension().location().toString().equals(loc.dimension())
                        || player.distanceToSqr(loc.x(), loc.y(), loc.z()) > radius * radius;
                // The warning is sent only when teleportToJail reports success.
                if (away && jail.teleportToJail(player, server)) {
                    player.sendSystemMessage(Component.translatable("aap.jail.radius.returned")
                            .withStyle(ChatFormatting.RED));
                }
            }
        } catch (Exception ex) {
            AAPMod.LOGGER.error("AAP JailEnforcer failed", ex);
        }
    }
}
