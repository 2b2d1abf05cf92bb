/*
 * Shows a server-side 9x6 chest screen listing one player's warnings, 45 per page, with paging
 * arrows and a back button on the bottom row. open checks the view permission, then builds the
 * menu. buildMenu fills every slot and records a Runnable per slot in leftActions; clicked looks
 * that Runnable up and runs it instead of moving items. Deleting a warning takes two clicks on the
 * same entry: the first stores its number in pendingDeleteIndex, and the second removes it through
 * WarnManager and rebuilds. Paging and each finished delete clear that pending number.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.WarnManager;
import com.velvinex.aap.util.WarnPolicy;

import java.util.ArrayList;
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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** List of warnings for one target — click to delete one. */
public class WarnListMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    /**
     * The top five rows (slots 0–44) hold warnings; the sixth row, slots 45–53, is kept for
     * navigation.
     */
    private static final int CONTENT_SLOTS = 45;

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    /**
     * Zero-based page index; buildMenu clamps it into range on every rebuild, since deletions can
     * shrink the page count.
     */
    private int page = 0;

    /**
     * Maps a slot number to its action for the current page; cleared and refilled on every rebuild
     * so actions from a previous page cannot fire.
     */
    private final Map<Integer, Runnable> leftActions = new HashMap<>();
    private final Map<Integer, Runnable> rightActions = new HashMap<>();

    public static void open(ServerPlayer admin, UUID target, String name) {
        // Permission is checked before any menu is created, so an admin without view rights only
        // gets the red chat message.
        if (!AdminPermissions.WARN_VIEW.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() {
                return Component.translatable("aap.warn.list.title", name);
            }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                return new WarnListMenu(id, inv, admin, target, name);
            }
        });
    }

    public WarnListMenu(int id, Inventory inv, ServerPlayer admin, UUID target, String name) {
        // Backed by a fresh 54-slot container; ChestMenu also adds the admin's own inventory slots
        // after these, and clicked ignores them by slot range.
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        buildMenu();
    }

    private void buildMenu() {
        getContainer().clearContent();
        leftActions.clear();
        rightActions.clear();

        ItemStack filler = MenuHelper.filler();
        // Each slot gets its own copy so no two slots share one stack object.
        for (int i = 0; i < ROWS * 9; i++) getContainer().setItem(i, filler.copy());

        // Copied into a local list so the indexing below works on one snapshot for the whole
        // rebuild.
        List<WarnManager.WarnEntry> warns = new ArrayList<>(WarnManager.getInstance().getWarns(target));
        // Read once per rebuild; it decides both the delete hint in the lore and whether a delete
        // action is bound to the slot.
        boolean canEdit = AdminPermissions.WARN_EDIT.check(admin);

        if (warns.isEmpty()) {
            getContainer().setItem(22, MenuHelper.button(Items.BOOK,
                    Component.translatable("aap.warn.list.empty").withStyle(ChatFormatting.GREEN)));
        } else {
            // Ceiling division: 46 warnings give (46 + 44) / 45 = 2 pages; Math.max keeps at least
            // one page.
            int totalPages = Math.max(1, (warns.size() + CONTENT_SLOTS - 1) / CONTENT_SLOTS);
            // After the only warning on the last page is deleted, page can point past the end, so
            // it is pulled back to the last page.
            if (page >= totalPages) page = totalPages - 1;
            if (page < 0) page = 0;

            int start = page * CONTENT_SLOTS;
            int end = Math.min(start + CONTENT_SLOTS, warns.size());
            // Slot is the position on this page; for example page 1 with 46 warnings has start 45
            // and end 46, so slot 0 shows warning number 46.
            for (int slot = 0; start + slot < end; slot++) {
                final int warnIndex = start + slot;
                final int warnNumber = warnIndex + 1;
                WarnManager.WarnEntry entry = warns.get(warnIndex);
                List<Component> lore = new ArrayList<>();
                lore.add(Component.translatable("aap.warn.item.by", entry.by())
                        .withStyle(ChatFormatting.GRAY));
                lore.add(Component.translatable("aap.warn.item.reason", entry.reason())
                        .withStyle(ChatFormatting.YELLOW));
                lore.add(Component.translatable("aap.warn.item.date",
                        TimeFormat.absolute(entry.timestamp())).withStyle(ChatFormatting.DARK_GRAY));
                // Expired warnings are still listed and can still be deleted; only active ones get
                // a remaining-time line.
                if (!WarnPolicy.isActive(entry)) {
                    lore.add(Component.translatable("aap.warn.item.expired").withStyle(ChatFormatting.DARK_GRAY));
                } else {
                    lore.add(Component.translatable("aap.warn.join.expires").append(" ").append(
                            TimeFormat.duration(WarnPolicy.remainingMs(entry)))
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                if (canEdit) lore.add(Component.translatable("aap.warn.click_delete")
                        .withStyle(ChatFormatting.RED));

                getContainer().setItem(slot, MenuHelper.button(Items.PAPER,
                        Component.translatable("aap.warn.item.title", warnNumber).withStyle(ChatFormatting.GOLD),
                        lore.toArray(new Component[0])));
                if (canEdit) {
                    // The lambda captures the 1-based number, which is what deleteWarn and
                    // removeWarn take.
                    leftActions.put(slot, () -> deleteWarn(warnNumber));
                }
            }

            if (page > 0) {
                getContainer().setItem(45, MenuHelper.button(Items.ARROW,
                        Component.translatable("aap.nav.previous").withStyle(ChatFormatting.AQUA)));
                // Paging drops any half-confirmed delete, so after a page change every delete
                // again needs two clicks.
                leftActions.put(45, () -> { page--; pendingDeleteIndex = -1; buildMenu(); });
            }
            if (page < totalPages - 1) {
                getContainer().setItem(53, MenuHelper.button(Items.ARROW,
                        Component.translatable("aap.nav.next").withStyle(ChatFormatting.AQUA)));
                leftActions.put(53, () -> { page++; pendingDeleteIndex = -1; buildMenu(); });
            }
        }

        getContainer().setItem(49, MenuHelper.button(Items.BARRIER,
                Component.translatable("aap.action.back").withStyle(ChatFormatting.RED)));
        // Back reopens the player detail view, passing whether the target is currently online by
        // looking them up in the server's player list.
        leftActions.put(49, () -> PlayerDetailMenu.open(admin, target, targetName,
                admin.server.getPlayerList().getPlayer(target) != null));

        // Pushes the rebuilt slots to the client; buildMenu also runs from click handlers while
        // the screen is open.
        broadcastChanges();
    }

    /**
     * 1-based warning number awaiting confirmation, or -1 when none is pending.
     */
    private int pendingDeleteIndex = -1;

    private void deleteWarn(int index1Based) {
        // Permission is checked again at click time because canEdit was captured when the page was
        // built.
        if (!AdminPermissions.WARN_EDIT.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // A first click on a number, or a click on a different number, only arms it and asks for
        // confirmation; a second click on the same number falls through to the delete.
        if (pendingDeleteIndex != index1Based) {
            pendingDeleteIndex = index1Based;
            admin.sendSystemMessage(Component.translatable("aap.misc.confirm")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Reset before removing, so the next delete, whose numbers may have shifted, starts over
        // with a confirmation.
        pendingDeleteIndex = -1;
        boolean removed = WarnManager.getInstance().removeWarn(target, index1Based);
        if (removed) {
            admin.sendSystemMessage(Component.translatable("aap.warn.deleted",
                    index1Based, targetName).withStyle(ChatFormatting.GREEN));
        } else {
            admin.sendSystemMessage(Component.translatable("aap.error.invalid_index")
                    .withStyle(ChatFormatting.RED));
        }
        // Rebuilding renumbers the remaining warnings and re-clamps the page.
        buildMenu();
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Slots 54 and up belong to the admin's own inventory; those slots, and click types that
        // MenuHelper.pressesButton rejects, do nothing.
        if (slotId < 0 || slotId >= ROWS * 9 || !MenuHelper.pressesButton(type)) return;
        // Button 1 selects rightActions; any other button selects leftActions.
        Runnable r = (button == 1 ? rightActions : leftActions).get(slotId);
        if (r != null) r.run();
        // super.clicked is never called, so items never move; clearing the carried stack and
        // resyncing keeps the client's cursor and slots matching the server.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    protected Slot addSlot(Slot slot) {
        return super.addSlot(slot);
    }
}
