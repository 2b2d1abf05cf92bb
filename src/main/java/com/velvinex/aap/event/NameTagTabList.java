/*
 * Replaces a player's Tab-list name with one rendered from their stored name tag style, and uses
 * the custom name when the style has one. Both buildTabName overloads are public, so the same
 * rendering is also available outside the event.
 */
package com.velvinex.aap.event;

import com.velvinex.aap.util.NameTagEffect;
import com.velvinex.aap.util.NameTagManager;
import com.velvinex.aap.util.NameTagStyle;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NameTagTabList {

    private NameTagTabList() {}

    /** Applies the player's name tag style to their Tab-list name. */
    @SubscribeEvent
    public static void onTabListName(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        NameTagStyle style = NameTagManager.getInstance().getStyle(player.getUUID());
        // A missing style, or a style that changes nothing, leaves the event's default display
        // name in place.
        if (style == null || style.isNoOp()) return;
        event.setDisplayName(buildTabName(player, style));
    }

    public static Component buildTabName(ServerPlayer player, NameTagStyle style) {
        // The base name is the style's custom name if it has one, else the profile name; a null or
        // empty result falls back to the scoreboard name before rendering.
        String base = style != null && style.hasCustomName()
                ? style.name()
                : player.getGameProfile().getName();
        if (base == null || base.isEmpty()) base = player.getScoreboardName();
        if (style == null) return Component.literal(base);
        return NameTagEffect.render(base, style, 0);
    }

    public static Component buildTabName(Player player, NameTagStyle style) {
        // Server players go through the overload above; any other player uses the scoreboard name
        // directly when the style has no custom name.
        if (player instanceof ServerPlayer serverPlayer) return buildTabName(serverPlayer, style);
        String base = style != null && style.hasCustomName()
                ? style.name()
                : player.getScoreboardName();
        if (style == null) return Component.literal(base);
        return NameTagEffect.render(base, style, 0);
    }
}
