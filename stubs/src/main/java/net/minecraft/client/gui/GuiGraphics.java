// Stand-in for Minecraft's GuiGraphics: drawing calls, which the stand-in (no renderer) ignores.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x;
    }
}
