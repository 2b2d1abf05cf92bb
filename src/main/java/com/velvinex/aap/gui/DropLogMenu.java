/*
 * Lists one page of a target's dropped items from DropLogManager, showing each entry as its
 * deserialized stack with added lore, plus filler, page arrows and a back button in the bottom
 * row. Two slot-to-action maps are rebuilt with the display: one for right clicks and one for left
 * clicks. The give and take actions check RECOVER again, re-read the entry by id and deserialize a
 * fresh stack, hand it over with giveOrDrop, and write an audit record. A missing or unreadable
 * entry tells the admin and rebuilds the menu.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.DropLogManager;
import com.velvinex.aap.util.ItemSerialization;
import com.velvinex.aap.util.TimeFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.item.Items;

/**
 * A player's dropped items, newest first, each shown as the item itself with
 * its time, place and count. Left click gives the stack back to the online
 * player, right click gives it to the admin; both are audited.
 * Requires {@link AdminPermissions#RECOVER}.
 */
public class DropLogMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    /**
     * Slots 0 to 44 hold entries. The bottom row, slots 45 to 53, holds the controls.
     */
    private static final int PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 53;

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    /**
     * Actions for clicks with any button other than 1. Navigation and back are registered only
     * here.
     */
    private final Map<Integer, Runnable> leftActions = new HashMap<>();
    /**
     * Actions for button 1. Only entry slots have one, so right-clicking an arrow or back does
     * nothing.
     */
    private final Map<Integer, Runnable> rightActions = new HashMap<>();
    /**
     * Zero-based page index, clamped on every rebuild.
     */
    private int page = 0;

    public static void open(ServerPlayer admin, UUID uuid, String name, boolean online) {
        // A null admin or uuid opens nothing.
        if (admin == null || uuid == null) return;
        if (!AdminPermissions.RECOVER.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() { return Component.translatable("aap.drop.title", name); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new DropLogMenu(id, inv, admin, uuid, name);
            }
        });
    }

    public DropLogMenu(int id, Inventory inv, ServerPlayer admin, UUID target, String name) {
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        buildMenu();
    }

    private ServerPlayer live() {
        // Null when the target is offline. Looked up fresh on each call.
        return admin.server.getPlayerList().getPlayer(target);
    }

    private void buildMenu() {
        getContainer().clearContent();
        leftActions.clear();
        rightActions.clear();
        ItemStack filler = MenuHelper.filler();
        // Filler goes only into the bottom row; each slot gets its own copy.
        for (int i = PER_PAGE; i < ROWS * 9; i++) getContainer().setItem(i, filler.copy());

        List<DropLogManager.DropEntry> drops = DropLogManager.getInstance().list(target);
        // Ceiling division with at least one page: 90 drops give exactly 2 pages, and 91 give 3.
        int totalPages = Math.max(1, (drops.size() + PER_PAGE - 1) / PER_PAGE);
        // If the list has shrunk below the current page, the page drops to the last one that still
        // exists.
        page = Math.max(0, Math.min(page, totalPages - 1));
        if (drops.isEmpty()) {
            getContainer().setItem(22, MenuHelper.button(Items.BOOK,
                    MenuHelper.line(ChatFormatting.GREEN, "aap.drop.empty")));
        }
        // Page index 2 shows list entries 90 to 134.
        for (int slot = 0, i = page * PER_PAGE; slot < PER_PAGE && i < drops.size(); slot++, i++) {
            DropLogManager.DropEntry drop = drops.get(i);
            // An empty result means the stored item could not be read.
            ItemStack shown = ItemSerialization.loadStack(admin.registryAccess(), drop.item());
            if (shown.isEmpty()) {
                // Unreadable item: show its recorded name on a barrier.
                shown = MenuHelper.button(Items.BARRIER, Component.literal(String.valueOf(drop.itemName())));
            }
            MenuHelper.setLore(shown, List.of(
                    MenuHelper.line(ChatFormatting.GOLD, "aap.log.time", TimeFormat.absolute(drop.time()),
                            TimeFormat.relativeToNow(drop.time())),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.place",
                            MenuHelper.place(drop.dim(), drop.x(), drop.y(), drop.z())),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.count", drop.count()),
                    MenuHelper.line(ChatFormatting.GREEN, "aap.drop.click_give", targetName),
                    MenuHelper.line(ChatFormatting.AQUA, "aap.drop.click_take")));
            getContainer().setItem(slot, shown);
            // Both actions capture the drop id, so a click re-reads the entry by id rather than
            // trusting the displayed stack.
            long dropId = drop.id();
            leftActions.put(slot, () -> giveBack(dropId));
            rightActions.put(slot, () -> take(dropId));
        }

        if (page > 0) {
            getContainer().setItem(SLOT_PREV, MenuHelper.pageArrow(false));
            leftActions.put(SLOT_PREV, () -> { page--; buildMenu(); });
        }
        if (page < totalPages - 1) {
            getContainer().setItem(SLOT_NEXT, MenuHelper.pageArrow(true));
            leftActions.put(SLOT_NEXT, () -> { page++; buildMenu(); });
        }
        getContainer().setItem(SLOT_BACK, MenuHelper.back());
        // Online status is resolved when the back button is clicked.
        leftActions.put(SLOT_BACK, () -> PlayerDetailMenu.open(admin, target, targetName, live() != null));
        broadcastChanges();
    }

    /** Left click: gives the dropped stack back to the online player. */
    private void giveBack(long dropId) {
        // Permission is checked again on every click, not only when the menu opened.
        if (!AdminPermissions.RECOVER.check(admin)) return;
        ServerPlayer live = live();
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.snap.target_offline").withStyle(ChatFormatting.RED));
            return;
        }
        // The stack is deserialized again from the stored entry, so the lore added for display is
        // not on the item handed over.
        ItemStack stack = fetch(dropId);
        // fetch has already told the admin and rebuilt the menu.
        if (stack.isEmpty()) return;
        ItemSerialization.giveOrDrop(live, stack);
        // The audit detail takes the form "count x name (drop:id)", for example "3x Diamond
        // (drop:42)".
        AuditLog.getInstance().record(admin, "DROP_RESTORE", target, targetName, detail(stack, dropId));
        admin.sendSystemMessage(Component.translatable("aap.snap.gave_item", targetName).withStyle(ChatFormatting.GREEN));
    }

    /** Right click: gives the dropped stack to the admin. */
    private void take(long dropId) {
        if (!AdminPermissions.RECOVER.check(admin)) return;
        ItemStack stack = fetch(dropId);
        if (stack.isEmpty()) return;
        ItemSerialization.giveOrDrop(admin, stack);
        AuditLog.getInstance().record(admin, "DROP_TAKE", target, targetName, detail(stack, dropId));
        admin.sendSystemMessage(Component.translatable("aap.drop.took", targetName).withStyle(ChatFormatting.AQUA));
    }

    /** The entry's stack, fetched again by id; empty (after telling the admin) when gone or unreadable. */
    private ItemStack fetch(long dropId) {
        DropLogManager.DropEntry entry = DropLogManager.getInstance().get(target, dropId);
        // A missing entry and an unreadable item both end up as an empty stack, which the caller
        // treats as a failure.
        ItemStack stack = entry == null ? ItemStack.EMPTY
                : ItemSerialization.loadStack(admin.registryAccess(), entry.item());
        if (stack.isEmpty()) {
            admin.sendSystemMessage(Component.translatable("aap.log.missing").withStyle(ChatFormatting.RED));
            // Rebuilding drops the stale entry from view.
            buildMenu();
        }
        return stack;
    }

    private static String detail(ItemStack stack, long dropId) {
        return stack.getCount() + "x " + stack.getHoverName().getString() + " (drop:" + dropId + ")";
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= ROWS * 9 || !MenuHelper.pressesButton(type)) return;
        // Button 1 is the right mouse button in vanilla click packets. Any other button uses the
        // left-click map.
        Runnable r = (button == 1 ? rightActions : leftActions).get(slotId);
        if (r != null) r.run();
        // Nothing is ever placed on the cursor; super.clicked is not called.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Shift-clicks move nothing, and the menu stays open until closed.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return true; }
}
