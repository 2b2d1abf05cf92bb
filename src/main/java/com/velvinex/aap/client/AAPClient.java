package com.velvinex.aap.client;

import com.velvinex.aap.client.screen.ThemedContainerScreen;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only entry point. Registers neoforge-bus subscribers for
 * {@link NameTagRenderer} and the {@link ThemedContainerScreen} swap.
 *
 * <p>Chest screens whose title is one of AAP's own translation keys are
 * replaced with a {@link ThemedContainerScreen}; every other screen is left
 * unchanged.
 */
public final class AAPClient {

    /** Title translation keys whose screens get replaced. */
    private static final Set<String> THEMED_KEYS = Set.of(
            "aap.menu.title",
            "aap.detail.title",
            "aap.warn.list.title",
            "aap.team.list.title",
            "aap.team.detail.title",
            "aap.recovery.title",
            "aap.snap.title",
            "aap.snap.view.title",
            "aap.drop.title",
            "aap.death.title");

    private AAPClient() {}

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.register(NameTagRenderer.class);
        // The listener's event type is taken from the parameter of onScreenOpen, which is
        // ScreenEvent.Opening.
        NeoForge.EVENT_BUS.addListener(AAPClient::onScreenOpen);
    }

    /**
     * Rebuild the just-opened screen as a {@link ThemedContainerScreen} when it
     * is a chest menu with one of our title keys.
     */
    public static void onScreenOpen(ScreenEvent.Opening event) {
        Screen newScreen = event.getNewScreen();
        // Each check returns early and leaves the opening screen unchanged. Only chest menus whose
        // title is a translatable component with a key in THEMED_KEYS are replaced. A literal
        // title with the same text is not replaced.
        if (!(newScreen instanceof AbstractContainerScreen<?> containerScreen)) return;
        AbstractContainerMenu menu = containerScreen.getMenu();
        if (!(menu instanceof ChestMenu chestMenu)) return;
        Component title = newScreen.getTitle();
        if (title == null) return;
        if (!(title.getContents() instanceof TranslatableContents translatable)) return;
        String key = translatable.getKey();
        if (!THEMED_KEYS.contains(key)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, the vanilla screen is kept.
        if (player == null) return;
        // The replacement reuses the same ChestMenu, so slots and server sync are unaffected.
        event.setNewScreen(new ThemedContainerScreen(chestMenu, player.getInventory(), title));
    }
}
