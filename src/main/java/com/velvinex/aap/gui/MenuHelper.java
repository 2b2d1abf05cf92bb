package com.velvinex.aap.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;

/**
 * Fabriques d'items GUI pour les menus AAP : boutons nommés avec lore, et
 * panneaux décoratifs. Utilise les data components (DataComponents).
 */
public final class MenuHelper {

    private MenuHelper() {
    }

    /** Item bouton GUI : nom personnalisé + lore optionnelle. */
    public static ItemStack button(ItemLike icon, Component name, Component... loreLines) {
        ItemStack stack = new ItemStack(icon);
        stack.set(DataComponents.CUSTOM_NAME, name);
        // With no lore lines, the lore component is left unset.
        if (loreLines != null && loreLines.length > 0) {
            setLore(stack, Arrays.asList(loreLines));
        }
        return stack;
    }

    /**
     * Applique un nom et une lore à un ItemStack existant (modifié en place,
     * icône conservée, ex. un vrai Player Head).
     */
    public static ItemStack labeled(ItemStack base, Component name, List<Component> lore) {
        // A null or empty stack is returned as given.
        if (base == null || base.isEmpty()) {
            return base;
        }
        // Changes base in place and returns that same object.
        base.set(DataComponents.CUSTOM_NAME, name);
        setLore(base, lore);
        return base;
    }

    public static void setLore(ItemStack stack, List<Component> lore) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        // Null lines are skipped. A null list writes an empty lore, which replaces any lore
        // already present.
        if (lore != null) {
            for (Component line : lore) {
                if (line == null) {
                    continue;
                }
                lines.add(line);
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    /**
     * Un clic ou un shift-clic presse un bouton ; la fin d'un double clic, une
     * touche numérique ou la touche de lâcher ne le pressent pas.
     */
    public static boolean pressesButton(ClickType type) {
        // PICKUP is a normal left or right click; QUICK_MOVE is a shift-click.
        return type == ClickType.PICKUP || type == ClickType.QUICK_MOVE;
    }

    /** Panneau décoratif gris neutre. */
    public static ItemStack filler() {
        ItemStack stack = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
        // A single space as name makes the hover tooltip blank instead of showing the pane's item
        // name.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return stack;
    }

    /** Red "Back" button. */
    public static ItemStack back() {
        return button(Items.BARRIER, Component.translatable("aap.action.back").withStyle(ChatFormatting.RED));
    }

    /** Page arrow: "Next" when {@code next}, otherwise "Previous". */
    public static ItemStack pageArrow(boolean next) {
        return button(Items.ARROW,
                Component.translatable(next ? "aap.nav.next" : "aap.nav.previous").withStyle(ChatFormatting.AQUA));
    }

    /** A lore line from a translation key, in one colour. */
    public static MutableComponent line(ChatFormatting color, String key, Object... args) {
        return Component.translatable(key, args).withStyle(color);
    }

    /** Place as "dimension x y z" with block coordinates. */
    public static String place(String dim, double x, double y, double z) {
        // Floor before the cast: x = -0.5 gives -1, where a plain cast would give 0. A null or
        // blank dimension prints as "?".
        return (dim == null || dim.isBlank() ? "?" : dim) + " " + (long) Math.floor(x) + " "
                + (long) Math.floor(y) + " " + (long) Math.floor(z);
    }
}
