package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.util.WarnManager.WarnEntry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Warning lifetime: a warning is active until its timestamp plus
 * {@link AdminConfig.Data#warnExpiryDays} days (0 = warnings never expire).
 */
public final class WarnPolicy {

    private static final long DAY_MS = 86_400_000L;

    private WarnPolicy() {
    }

    /** @return the lifetime of a warning in ms, or 0 if warnings never expire */
    private static long lifetimeMs() {
        int days = AdminConfig.get().warnExpiryDays;
        // DAY_MS is a long, so the product cannot overflow: 30 days is 2,592,000,000 ms, which is
        // more than an int can hold.
        return days <= 0 ? 0L : days * DAY_MS;
    }

    public static boolean isActive(WarnEntry entry) {
        // A null entry counts as inactive.
        return entry != null && remainingMs(entry) > 0L;
    }

    /** @return the time an active warning has left, or {@link Long#MAX_VALUE} if warnings never expire */
    public static long remainingMs(WarnEntry entry) {
        long lifetime = lifetimeMs();
        // With no expiry every warning stays active and reports Long.MAX_VALUE as its time left.
        if (lifetime <= 0L) return Long.MAX_VALUE;
        // Clamped at 0, so an expired warning never reports a negative time left.
        return Math.max(0L, entry.timestamp() + lifetime - System.currentTimeMillis());
    }

    /** @return the active warnings of {@code warns}, oldest first */
    public static List<WarnEntry> filterActive(List<WarnEntry> warns) {
        return warns.stream().filter(WarnPolicy::isActive).toList();
    }

    /** Deletes every expired warning (server start, {@code /aap reload}). */
    public static void purgeExpired() {
        long lifetime = lifetimeMs();
        // Nothing is deleted when warnings never expire.
        if (lifetime <= 0L) return;
        // The cutoff is now minus the lifetime, the same point at which isActive turns false.
        int removed = WarnManager.getInstance().purgeOlderThan(System.currentTimeMillis() - lifetime);
        if (removed > 0) AAPMod.LOGGER.info("Purged {} expired warning(s).", removed);
    }

    /** Tells a joining player their active warnings, as {@code /aap checkwarn} lists them. */
    public static void notifyOnJoin(ServerPlayer player) {
        List<WarnEntry> active = filterActive(WarnManager.getInstance().getWarns(player.getUUID()));
        if (active.isEmpty()) return;
        player.sendSystemMessage(Component.translatable("aap.warn.join.header", active.size())
                .withStyle(ChatFormatting.RED));
        // Numbering starts at 1.
        int i = 1;
        for (WarnEntry w : active) {
            player.sendSystemMessage(Component.literal(" #" + i++ + " ")
                    .append(Component.translatable("aap.warn.item.reason", w.reason()))
                    .append(" — ")
                    .append(Component.translatable("aap.warn.item.date", TimeFormat.absolute(w.timestamp())))
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
