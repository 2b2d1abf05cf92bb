package com.velvinex.aap.client;

import com.velvinex.aap.util.NameTagEffect;
import com.velvinex.aap.util.NameTagStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Client-side renderer hook that replaces the content of {@link RenderNameTagEvent}
 * with a {@link NameTagEffect}-formatted component when the player has a configured
 * {@link NameTagStyle}.
 *
 * <p>Client-only; subscribed to the NeoForge event bus from {@code AAPClient.init}.
 */
public final class NameTagRenderer {

    /** Client-tick counter backing time-based animated effects. */
    public static int animTick = 0;

    private NameTagRenderer() {
    }

    /** Advance the animation counter once per client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Increments every client tick with no reset. After Integer.MAX_VALUE ticks, about 1242
        // days at 20 ticks per second, it wraps to negative.
        animTick++;
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        // Only player entities are handled; all other name tags render as vanilla.
        if (!(event.getEntity() instanceof Player player)) return;
        Player local = Minecraft.getInstance().player;
        // Never hides the local player's own tag, and the check is skipped when there is no local
        // player. Hiding takes precedence over any style.
        if (ClientNameTagState.isHideBehindWalls() && local != null
                && !local.getUUID().equals(player.getUUID()) && !local.hasLineOfSight(player)) {
            event.setCanRender(TriState.FALSE);
            return;
        }
        NameTagStyle style = ClientNameTagState.get(player.getUUID());
        if (style == null || style.isNoOp()) return;
        String base;
        // A custom name replaces the tag text. Otherwise the event's current content is used as a
        // plain string, which drops its formatting, with the profile name as fallback.
        if (style.hasCustomName()) {
            base = style.name();
        } else {
            Component current = event.getContent();
            base = (current != null) ? current.getString() : player.getGameProfile().getName();
        }
        // An empty or null base leaves the vanilla content in place.
        if (base == null || base.isEmpty()) return;
        // NameTagEffect.render applies the style; it gets the animation tick for animated effects.
        event.setContent(NameTagEffect.render(base, style, animTick));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops cached styles and the hide flag on logout so nothing carries over to the next
        // server.
        ClientNameTagState.clear();
    }
}
