// Stand-in for NeoForge's ScreenEvent.Opening: a screen is about to open and may be replaced.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    public static class Opening extends ScreenEvent {
        private Screen newScreen;

        /**
         * The current screen is ignored here, unlike NeoForge, which keeps it for
         * getCurrentScreen.
         */
        public Opening(Screen currentScreen, Screen newScreen) {
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }
}
