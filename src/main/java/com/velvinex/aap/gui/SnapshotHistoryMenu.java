/*
 * Lists one page of a target's inventory snapshots from InventorySnapshotManager in the top 45
 * slots of a 9x6 menu. The bottom row holds the arrows, back and, only while the target is online,
 * a take-snapshot-now button. Each rebuild clears and refills the container and the slot-to-action
 * map together. Viewing loads the snapshot tag by id and hands it to ItemViewMenu. Taking a
 * snapshot detects success by comparing the first listed id before and after the call, then
 * returns to the first page.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.InventorySnapshotManager;
import com.velvinex.aap.util.TimeFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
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
 * A player's inventory snapshots, newest first. A click opens the snapshot in
 * {@link ItemViewMenu}; for an online player a button takes a snapshot now.
 * Requires {@link AdminPermissions#RECOVER}.
 */
public class SnapshotHistoryMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    /**
     * Slots 0 to 44 hold entries. The controls use the bottom row, slots 45 to 53.
     */
    private static final int PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    /**
     * Two slots left of back, between the previous arrow and back.
     */
    private static final int SLOT_SNAPSHOT = 47;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 53;

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /**
     * Zero-based, clamped on every rebuild and reset to 0 after a manual snapshot.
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
            @Override public Component getDisplayName() { return Component.translatable("aap.snap.title", name); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new SnapshotHistoryMenu(id, inv, admin, uuid, name);
            }
        });
    }

    public SnapshotHistoryMenu(int id, Inventory inv, ServerPlayer admin, UUID target, String name) {
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        buildMenu();
    }

    private ServerPlayer live() {
        return admin.server.getPlayerList().getPlayer(target);
    }

    private void buildMenu() {
        getContainer().clearContent();
        actions.clear();
        ItemStack filler = MenuHelper.filler();
        // Filler goes only into the bottom row; the entry area stays empty.
        for (int i = PER_PAGE; i < ROWS * 9; i++) getContainer().setItem(i, filler.copy());

        List<InventorySnapshotManager.SnapshotMeta> snaps = InventorySnapshotManager.getInstance().list(target);
        // Ceiling division with at least one page: 45 snapshots give 1 page, and 46 give 2.
        int totalPages = Math.max(1, (snaps.size() + PER_PAGE - 1) / PER_PAGE);
        // A list that has shrunk pulls the page back to the last one that exists.
        page = Math.max(0, Math.min(page, totalPages - 1));
        if (snaps.isEmpty()) {
            getContainer().setItem(22, MenuHelper.button(Items.BOOK,
                    MenuHelper.line(ChatFormatting.GREEN, "aap.snap.empty")));
        }
        for (int slot = 0, i = page * PER_PAGE; slot < PER_PAGE && i < snaps.size(); slot++, i++) {
            InventorySnapshotManager.SnapshotMeta meta = snaps.get(i);
            getContainer().setItem(slot, MenuHelper.button(Items.CHEST,
                    Component.literal(TimeFormat.absolute(meta.time())).withStyle(ChatFormatting.GOLD),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.ago", TimeFormat.relativeToNow(meta.time())),
                    MenuHelper.line(ChatFormatting.YELLOW, "aap.log.reason", meta.reason()),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.items", meta.itemCount()),
                    MenuHelper.line(ChatFormatting.GREEN, "aap.log.click_view")));
            // The action keeps the snapshot id, not its position in the list.
            long snapId = meta.id();
            actions.put(slot, () -> view(snapId));
        }

        if (page > 0) {
            getContainer().setItem(SLOT_PREV, MenuHelper.pageArrow(false));
            actions.put(SLOT_PREV, () -> { page--; buildMenu(); });
        }
        if (page < totalPages - 1) {
            getContainer().setItem(SLOT_NEXT, MenuHelper.pageArrow(true));
            actions.put(SLOT_NEXT, () -> { page++; buildMenu(); });
        }
        // The button exists only if the target was online when the menu was built. snapshotNow
        // checks again when clicked.
        if (live() != null) {
            getContainer().setItem(SLOT_SNAPSHOT, MenuHelper.button(Items.LIME_DYE,
                    MenuHelper.line(ChatFormatting.GREEN, "aap.snap.take_now")));
            actions.put(SLOT_SNAPSHOT, this::snapshotNow);
        }
        getContainer().setItem(SLOT_BACK, MenuHelper.back());
        actions.put(SLOT_BACK, () -> PlayerDetailMenu.open(admin, target, targetName, live() != null));
        broadcastChanges();
    }

    private void view(long snapId) {
        CompoundTag inv = InventorySnapshotManager.getInstance().load(target, snapId);
        // A null tag means the snapshot cannot be loaded. The admin is told, and the list is
        // refreshed.
        if (inv == null) {
            admin.sendSystemMessage(Component.translatable("aap.log.missing").withStyle(ChatFormatting.RED));
            buildMenu();
            return;
        }
        ItemViewMenu.open(admin, target, targetName, live() != null, inv, "snapshot", snapId);
    }

    /** Takes a "manual" snapshot of the online target and reports whether one was written. */
    private void snapshotNow() {
        // The permission is rechecked at click time.
        if (!AdminPermissions.RECOVER.check(admin)) return;
        ServerPlayer live = live();
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.snap.target_offline").withStyle(ChatFormatting.RED));
            buildMenu();
            return;
        }
        // Success is judged by whether the first listed id changes, not by a return value. If
        // snapshotNow writes nothing, before and after match and the admin is told no snapshot was
        // taken.
        long before = newestId();
        InventorySnapshotManager.getInstance().snapshotNow(live, "manual");
        boolean taken = newestId() != before;
        admin.sendSystemMessage(Component.translatable(taken ? "aap.snap.taken" : "aap.snap.not_taken", targetName)
                .withStyle(taken ? ChatFormatting.GREEN : ChatFormatting.RED));
        // The newest snapshot heads the list, so jumping to page 0 shows it.
        page = 0;
        buildMenu();
    }

    private long newestId() {
        List<InventorySnapshotManager.SnapshotMeta> snaps = InventorySnapshotManager.getInstance().list(target);
        // The first entry is taken as the newest. -1 marks an empty list, so the first snapshot
        // ever taken still counts as a change.
        return snaps.isEmpty() ? -1L : snaps.get(0).id();
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Ignores clicks outside the 54 menu slots and click types that are not button presses.
        if (slotId < 0 || slotId >= ROWS * 9 || !MenuHelper.pressesButton(type)) return;
        Runnable r = actions.get(slotId);
        if (r != null) r.run();
        // The cursor is cleared after every handled click, so no item can be picked up.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Shift-clicks move nothing, and the menu never closes on its own.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return true; }
}
