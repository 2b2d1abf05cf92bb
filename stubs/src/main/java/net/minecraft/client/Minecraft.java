// Stand-in for Minecraft's client: the local player and the screen on show (client mode only).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public Screen screen;

    public static Minecraft getInstance() {
        return instance;
    }

    public static void reset(boolean client) {
        instance = client ? new Minecraft() : null;
    }
}
