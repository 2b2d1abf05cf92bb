package com.velvinex.aap.gui;

import com.velvinex.aap.util.AAPPaths;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.ItemSerialization;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * A player's ender chest. For an online player it is their live ender chest,
 * editable like {@link InvseeMenu} and audited; for an offline player it is a
 * read-only copy read from the world's playerdata, where clicks do nothing.
 * Whether the player is online is checked against the live player list.
 */
public class EnderChestMenu extends ChestMenu implements AAPItemMenu {

    private static final int ROWS = 3;

    private final ServerPlayer admin;
    /** The online target, or null for the read-only offline view. */
    private final ServerPlayer target;

    public static void open(ServerPlayer admin, UUID uuid, String name, boolean online) {
        if (admin == null || uuid == null) return;
        if (!AdminPermissions.ENDERCHEST.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        // The live player list decides the mode, not the caller's flag, so a player who has just
        // left gets the read-only copy.
        ServerPlayer live = admin.server.getPlayerList().getPlayer(uuid);
        SimpleContainer chest;
        if (live != null) {
            // Only the editable live view is audited; opening the offline copy is not.
            AuditLog.getInstance().record(admin, "ENDERCHEST", uuid, name, "");
            // The menu edits the player's own ender chest container, so changes apply to them
            // immediately.
            chest = live.getEnderChestInventory();
        } else {
            chest = new SimpleContainer(ROWS * 9);
            List<ItemStack> items = ItemSerialization.readOfflineEnderChest(
                    admin.registryAccess(), AAPPaths.worldRoot(), uuid);
            // At most 27 stacks are copied; any beyond the chest size are ignored.
            for (int i = 0; i < items.size() && i < chest.getContainerSize(); i++) chest.setItem(i, items.get(i));
        }
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() {
                return Component.translatable("aap.action.enderchest").append(": ").append(name);
            }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new EnderChestMenu(id, inv, admin, chest, live);
            }
        });
    }

    public EnderChestMenu(int id, Inventory inv, ServerPlayer admin, SimpleContainer chest, ServerPlayer target) {
        // Three rows make 27 slots, the size of an ender chest.
        super(MenuType.GENERIC_9x3, id, inv, chest, ROWS);
        this.admin = admin;
        this.target = target;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // The offline copy is read-only: every click is ignored.
        if (target != null) super.clicked(slotId, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        // Shift-click moves nothing in the offline copy.
        return target == null ? ItemStack.EMPTY : super.quickMoveStack(p, i);
    }

    /**
     * The identity check also closes the view after a relog, since the list then holds a new
     * player object.
     */
    @Override
    public boolean stillValid(Player p) {
        // The live view closes once the target leaves, so no edit lands after their data is saved.
        return target == null || admin.server.getPlayerList().getPlayer(target.getUUID()) == target;
    }
}
