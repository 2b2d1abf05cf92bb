package com.velvinex.aap.event;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.TrapManager;
import com.velvinex.aap.util.WatchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Fires when an active {@link TrapManager.Trap} is broken — i.e. an
 * X-ray bait block was mined. Two detections per break:
 *
 * <ul>
 *   <li><b>Direct.</b> The player broke the planted block itself
 *       ({@link TrapManager#activeAt}). Recorded as {@code TRAP_HIT}
 *       on the watch and in the audit log.</li>
 *   <li><b>Proximity.</b> The player broke some OTHER block within
 *       {@code trapApproachRadius} of a trap targeting them.
 *       Recorded as {@code TRAP_NEAR}.</li>
 * </ul>
 *
 * <p>Both are gated on {@code AdminConfig.trapEnabled}. Failures are
 * caught and logged so they can't break the block-break flow.</p>
 */
public class TrapListener {

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        try {
            if (!AdminConfig.get().trapEnabled) return;
            if (!(event.getPlayer() instanceof ServerPlayer player)) return;
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            BlockPos pos = event.getPos();
            // The dimension key as text, such as "minecraft:overworld". This is the same form trap
            // lookups are keyed by.
            String dim = level.dimension().location().toString();
            TrapManager traps = TrapManager.getInstance();

            // Direct hit on the bait block.
            TrapManager.Trap hit = traps.activeAt(dim, pos);
            // A direct hit returns early, so breaking the bait block itself is never also reported
            // as TRAP_NEAR.
            if (hit != null) {
                springTrap(player, hit);
                return;
            }
            // Proximity check — only for the trap's own target.
            int radius = AdminConfig.get().trapApproachRadius;
            // A radius of zero or less turns the proximity check off entirely.
            if (radius > 0) {
                TrapManager.Trap near = traps.activeNear(dim, pos, radius);
                // Proximity only counts for the trap's own target, compared as a UUID string.
                // Other players near the trap are ignored.
                if (near != null && player.getUUID().toString().equals(near.target)) {
                    WatchManager.getInstance().onTrap(player, "TRAP_NEAR",
                        Component.translatable("aap.trap.near.detail",
                            String.format("%.1f", near.distanceTo(pos)),
                            near.coords()), false);
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("AAP TrapListener failed", e);
        }
    }

    private static void springTrap(ServerPlayer player, TrapManager.Trap trap) {
        // Mark the trap as triggered first.
        TrapManager.getInstance().markTriggered(trap, player.getGameProfile().getName());
        // Time since placement, in milliseconds. placedAt must be an epoch-millisecond value for
        // this to be right.
        String elapsed = TimeFormat.duration(System.currentTimeMillis() - trap.placedAt);
        // A direct hit is recorded for any player. This flag only chooses which detail text is
        // used.
        boolean intended = player.getUUID().toString().equals(trap.target);
        Component detail = Component.translatable(
            intended ? "aap.trap.hit.detail" : "aap.trap.hit.detail_other",
            trap.coords(), elapsed, trap.targetName);

        // Direct hits pass true here; proximity reports pass false.
        WatchManager.getInstance().onTrap(player, "TRAP_HIT", detail, true);
        AuditLog.getInstance().record(player.getGameProfile().getName(), "TRAP_HIT",
                player.getUUID(), player.getGameProfile().getName(),
                trap.dimension + " " + trap.coords() + " | " + elapsed);
        AAPMod.LOGGER.warn("AAP xray trap sprung by {} at {} {} ({} after it was planted for {})",
                player.getGameProfile().getName(), trap.dimension, trap.coords(),
                elapsed, trap.targetName);
    }
}
