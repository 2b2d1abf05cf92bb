/*
 * Keeps a state field whose only value is NONE, subscribes an empty post-tick server handler, and
 * supplies a translatable kick-reason component.
 */
package com.velvinex.aap.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class LoginQueue {

    private enum Held { NONE }

    private Held held = Held.NONE;

    public static Component kickReason() {
        return Component.translatable("aap.menu.title");
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
    }
}
