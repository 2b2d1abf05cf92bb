/*
 * Lists one page of a target's deaths from DeathLogManager in the top 45 slots of a 9x6 chest
 * menu. The bottom row holds filler, the page arrows and a back button. Each rebuild clears the
 * container and the slot-to-action map together and then refills both, so what is shown always
 * matches what a click does. Viewing reloads the stored inventory by death id and passes it to
 * ItemViewMenu. Online status is read from the live player list whenever it is needed.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.DeathLogManager;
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
 * A player's recorded deaths, newest first, each with its time, cause, place
 * and item count. A click opens the inventory lost in that death in
 * {@link ItemViewMenu}. Requires {@link AdminPermissions#RECOVER}.
 */
public class DeathLogMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    /**
     * The top five rows, slots 0 to 44, hold entries. The bottom row is slots 45 to 53, with
     * previous at its left end, back in the middle and next at its right end.
     */
    private static final int PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 53;

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    /**
     * Slot index to click action, rebuilt with the display. A slot with no entry does nothing when
     * clicked.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /**
     * Zero-based page index, clamped to the valid range on every rebuild.
     */
    private int page = 0;

    /**
     * A null admin or uuid opens nothing. RECOVER is checked before the menu is created.
     */
    public static void open(ServerPlayer admin, UUID uuid, String name, boolean online) {
        if (admin == null || uuid == null) return;
        if (!AdminPermissions.RECOVER.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() { return Component.translatable("aap.death.title", name); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new DeathLogMenu(id, inv, admin, uuid, name);
            }
        });
    }

    public DeathLogMenu(int id, Inventory inv, ServerPlayer admin, UUID target, String name) {
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        buildMenu();
    }

    private boolean online() {
        // Looked up fresh on each call, so the back button passes the status at click time.
        return admin.server.getPlayerList().getPlayer(target) != null;
    }

    private void buildMenu() {
        getContainer().clearContent();
        actions.clear();
        ItemStack filler = MenuHelper.filler();
        // Only the bottom row gets filler; the top 45 slots stay empty for entries. Each slot gets
        // its own copy of the filler stack.
        for (int i = PER_PAGE; i < ROWS * 9; i++) getContainer().setItem(i, filler.copy());

        List<DeathLogManager.DeathEntry> deaths = DeathLogManager.getInstance().list(target);
        // Ceiling division with at least one page: 46 deaths give (46 + 44) / 45 = 2 pages, and 0
        // deaths give 0, raised to 1.
        int totalPages = Math.max(1, (deaths.size() + PER_PAGE - 1) / PER_PAGE);
        // Keeps the page in range when the list has shrunk. If the admin was on page index 1 and
        // only 45 deaths remain, the page becomes 0.
        page = Math.max(0, Math.min(page, totalPages - 1));
        if (deaths.isEmpty()) {
            // Slot 22 is the centre of the five entry rows.
            getContainer().setItem(22, MenuHelper.button(Items.BOOK,
                    MenuHelper.line(ChatFormatting.GREEN, "aap.death.empty")));
        }
        // Page index 1 shows list entries 45 to 89 in slots 0 to 44. The loop stops at whichever
        // runs out first.
        for (int slot = 0, i = page * PER_PAGE; slot < PER_PAGE && i < deaths.size(); slot++, i++) {
            DeathLogManager.DeathEntry death = deaths.get(i);
            getContainer().setItem(slot, MenuHelper.button(Items.SKELETON_SKULL,
                    Component.literal(TimeFormat.absolute(death.time())).withStyle(ChatFormatting.GOLD),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.ago", TimeFormat.relativeToNow(death.time())),
                    MenuHelper.line(ChatFormatting.RED, "aap.log.cause", death.cause()),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.place",
                            MenuHelper.place(death.dim(), death.x(), death.y(), death.z())),
                    MenuHelper.line(ChatFormatting.GRAY, "aap.log.items", death.itemCount()),
                    MenuHelper.line(ChatFormatting.GREEN, "aap.log.click_view")));
            // The action refers to the death by id, not by list position, so it still finds the
            // right entry if the list shifts.
            long deathId = death.id();
            actions.put(slot, () -> view(deathId));
        }

        if (page > 0) {
            getContainer().setItem(SLOT_PREV, MenuHelper.pageArrow(false));
            actions.put(SLOT_PREV, () -> { page--; buildMenu(); });
        }
        if (page < totalPages - 1) {
            getContainer().setItem(SLOT_NEXT, MenuHelper.pageArrow(true));
            actions.put(SLOT_NEXT, () -> { page++; buildMenu(); });
        }
        getContainer().setItem(SLOT_BACK, MenuHelper.back());
        actions.put(SLOT_BACK, () -> PlayerDetailMenu.open(admin, target, targetName, online()));
        broadcastChanges();
    }

    private void view(long deathId) {
        CompoundTag inv = DeathLogManager.getInstance().loadInventory(target, deathId);
        // A null tag means the stored inventory is not available. The admin is told, and the
        // rebuild refreshes the list.
        if (inv == null) {
            admin.sendSystemMessage(Component.translatable("aap.log.missing").withStyle(ChatFormatting.RED));
            buildMenu();
            return;
        }
        ItemViewMenu.open(admin, target, targetName, online(), inv, "death", deathId);
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Ignores clicks outside the 54 menu slots, such as the admin's own inventory, and any
        // click type MenuHelper does not count as a button press. super.clicked is never called,
        // so no item moves.
        if (slotId < 0 || slotId >= ROWS * 9 || !MenuHelper.pressesButton(type)) return;
        Runnable r = actions.get(slotId);
        if (r != null) r.run();
        // Clears the cursor after every handled click, so nothing ends up held.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Shift-clicks move nothing, and the menu never closes on its own.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return true; }
}
