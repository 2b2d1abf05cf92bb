package com.velvinex.aap.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/**
 * Chest-like {@link AbstractContainerScreen} for {@link ChestMenu} that draws
 * vanilla's {@code generic_54.png} in two blits plus a 2-px tinted border
 * around the title strip, and recolours the title label.
 *
 * <p>Used by {@code AAPClient#onScreenOpen}: chest screens with one of AAP's
 * title keys are rebuilt as this class.
 */
public class ThemedContainerScreen extends AbstractContainerScreen<ChestMenu> {

    private static final ResourceLocation BG = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/gui/container/generic_54.png");

    private static final int CONTENT_ROWS = 6;
    /**
     * 17-px title strip plus 6 rows of 18 px: 17 + 6*18 = 125.
     */
    private static final int TOP_SECTION = 125;       // height of the upper texture section
    private static final int FOOTER_HEIGHT = 96;      // player inventory + hotbar section
    /**
     * The footer is cut from v=126 and drawn directly under the top section: 125 + 96 = 221 px
     * drawn in total.
     */
    private static final int FOOTER_V = 126;          // texture v of the footer section

    /**
     * ARGB with alpha 0x55, so the border is a translucent tint over the texture.
     */
    private static final int TINT_BORDER = 0x555A3A1A;
    // Title label colour.
    private static final int TITLE_COLOR = 0xE8C170;

    public ThemedContainerScreen(ChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // 6-row layout: 114 + 6*18 = 222.
        this.imageWidth = 176;
        this.imageHeight = 222;
        // 222 - 94 = 128, which puts the label 3 px into the footer section that starts at 125.
        this.inventoryLabelY = this.imageHeight - 94;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // super.render does not draw the hovered-item tooltip, so without this call no slot
        // tooltip appears.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;

        graphics.blit(BG, left, top,
                0, 0,
                this.imageWidth, TOP_SECTION);

        graphics.blit(BG, left, top + TOP_SECTION,
                0, FOOTER_V,
                this.imageWidth, FOOTER_HEIGHT);

        // Tinted border around the title strip.
        int thk = 2;
        // Matches the 17-px title strip of the texture.
        int titleStripBottom = top + 17;
        graphics.fill(left, top, left + this.imageWidth, top + thk, TINT_BORDER);
        graphics.fill(left, titleStripBottom - thk, left + this.imageWidth, titleStripBottom, TINT_BORDER);
        // The side fills span the full strip height and overlap the top and bottom bands, so the
        // 2×2 corners are tinted twice and come out darker.
        graphics.fill(left, top, left + thk, titleStripBottom, TINT_BORDER);
        graphics.fill(left + this.imageWidth - thk, top, left + this.imageWidth, titleStripBottom, TINT_BORDER);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Recolour the title; the inventory label keeps the vanilla gray.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TITLE_COLOR, false);
        // 0x404040 is the vanilla container label gray.
        graphics.drawString(this.font, this.playerInventoryTitle,
                this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
    }
}
