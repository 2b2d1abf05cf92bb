package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Véritable inventaire du joueur cible, utilisant le système de menus natif
 * de Minecraft (générique 5 lignes : les 36 cases, l'armure puis la main
 * secondaire). Les items peuvent réellement être retirés ou échangés : les
 * modifications sont appliquées directement au joueur cible, où qu'il soit.
 * L'ouverture est journalisée.
 */
public class InvseeMenu extends ChestMenu implements AAPItemMenu {

    /**
     * Five rows give 45 slots: the target's 41 plus four spares.
     */
    private static final int ROWS = 5;

    public static void open(ServerPlayer admin, ServerPlayer target, String name) {
        if (admin == null || target == null) {
            return;
        }
        if (!AdminPermissions.INVSEE.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The audit entry is written once, when the menu opens, not for each item moved.
        AuditLog.getInstance().record(admin, "INVSEE", target.getUUID(), name, "");
        admin.openMenu(new MenuProvider() {
            @Override
            public boolean shouldTriggerClientSideContainerClosingOnOpen() {
                return false;
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("aap.action.invsee").append(": ").append(name);
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                // The target's live Inventory is wrapped rather than copied, so every change
                // applies to the target straight away.
                return new InvseeMenu(id, inv, target.getInventory());
            }
        });
    }

    public InvseeMenu(int id, Inventory viewerInventory, Inventory targetInventory) {
        super(MenuType.GENERIC_9x5, id, viewerInventory, new TargetInventory(targetInventory), ROWS);
    }

    /**
     * The target's 41 slots as five rows. Valid while the target is online, however far
     * away; a stack put in one of the four spare slots goes into the target's inventory.
     */
    private record TargetInventory(Inventory inv) implements Container {
        /**
         * Reports 45 so that every slot in the five rows exists, rather than the inventory's own
         * size.
         */
        @Override public int getContainerSize() { return ROWS * 9; }
        @Override public boolean isEmpty() { return inv.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return inv.getItem(slot); }
        @Override public ItemStack removeItem(int slot, int amount) { return inv.removeItem(slot, amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return inv.removeItemNoUpdate(slot); }
        @Override public void setItem(int slot, ItemStack stack) {
            // Slots past the target's own size have no fixed place; a stack put there goes back
            // into the target's inventory wherever it fits.
            if (slot < inv.getContainerSize()) inv.setItem(slot, stack);
            else inv.placeItemBackInInventory(stack);
        }
        @Override public void setChanged() { inv.setChanged(); }
        @Override public boolean stillValid(Player p) {
            // The player object is compared, not only the UUID. Once the target leaves, or the
            // server holds a different object for that UUID, the menu stops being valid.
            return inv.player.getServer().getPlayerList().getPlayer(inv.player.getUUID()) == inv.player;
        }
        @Override public void clearContent() { inv.clearContent(); }
    }
}
