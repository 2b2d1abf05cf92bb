/*
 * Shows the items of a serialized inventory snapshot in a six-row chest menu and lets an admin
 * hand them to the target or to themselves. The constructor decodes the snapshot tag once into
 * items. buildMenu lays out one 45-slot page plus a bottom control row and fills two
 * slot-to-handler maps, one for left clicks and one for right clicks. clicked picks the map by
 * mouse button. Take-all and replace go through confirmThen, which needs two clicks in a row on
 * the same button, tracked in pendingConfirmSlot. Every action checks RECOVER again, and every
 * action except taking needs the target online.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.ItemSerialization;

import java.util.ArrayList;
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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Visionneuse 6 lignes d'un snapshot d'inventaire avec restauration.
 * Reçoit l'inventaire sérialisé + la source du snapshot, afin de pouvoir
 * y revenir (journal des morts, ou historique des snapshots).
 */
public class ItemViewMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    /**
     * Slots 0–44 (the top five rows) hold snapshot items. Slots 45–53 form the control row.
     */
    private static final int CONTENT_SLOTS = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_GIVE_ALL = 47;
    private static final int SLOT_TAKE_ALL = 48;
    private static final int SLOT_REPLACE = 49;
    private static final int SLOT_BACK = 51;
    private static final int SLOT_NEXT = 53;

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    /**
     * Only passed back to the death-log or history menu by back. The actions look the target up
     * fresh through onlineTarget.
     */
    private final boolean online;
    /**
     * The raw snapshot is kept for the whole-inventory calls, giveBackAll and replaceInventory.
     * items is the decoded list used for display and single-item actions.
     */
    private final CompoundTag inv;
    /**
     * "death" selects the death log on back. source and id are joined as "source:id" in every
     * audit entry, e.g. "death:7".
     */
    private final String source;
    private final long id;
    private final List<ItemStack> items;
    /**
     * Zero-based page index, clamped into range at the start of each buildMenu.
     */
    private int page;
    /**
     * -1 means no confirmation is waiting. Otherwise it holds the slot of a button clicked once.
     */
    private int pendingConfirmSlot = -1;
    /**
     * Left-click and right-click handlers are kept apart so one slot can do different things per
     * button. Both maps are rebuilt on each buildMenu.
     */
    private final Map<Integer, Runnable> leftActions = new HashMap<>();
    private final Map<Integer, Runnable> rightActions = new HashMap<>();

    public static void open(ServerPlayer admin, UUID target, String name, boolean online,
            CompoundTag inv, String source, long id) {
        if (admin == null) {
            return;
        }
        // Ouvrir le snapshot requiert la permission de recovery
        if (!AdminPermissions.RECOVER.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        admin.openMenu(new MenuProvider() {
            @Override
            public boolean shouldTriggerClientSideContainerClosingOnOpen() {
                return false;
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("aap.snap.view.title", name);
            }

            @Override
            public AbstractContainerMenu createMenu(int menuId, Inventory playerInv, Player p) {
                return new ItemViewMenu(menuId, playerInv, admin, target, name, online, inv, source, id);
            }
        });
    }

    public ItemViewMenu(int menuId, Inventory playerInv, ServerPlayer admin, UUID target,
            String name, boolean online, CompoundTag inv, String source, long id) {
        super(MenuType.GENERIC_9x6, menuId, playerInv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        this.online = online;
        // Nulls become an empty tag and an empty string, so later code never checks for null.
        this.inv = inv == null ? new CompoundTag() : inv;
        this.source = source == null ? "" : source;
        this.id = id;
        // Decoded once here. Paging reuses this list instead of reading the snapshot again.
        this.items = ItemSerialization.listItems(admin.registryAccess(), this.inv);
        buildMenu();
    }

    private ServerPlayer onlineTarget() {
        // Returns null when the target is offline. Each action calls it, so presence is checked at
        // click time.
        return admin.server.getPlayerList().getPlayer(target);
    }

    private void buildMenu() {
        getContainer().clearContent();
        leftActions.clear();
        rightActions.clear();
        // Remplir la barre basse
        ItemStack filler = MenuHelper.filler();
        // Only the control row gets filler. Content slots with no item stay empty after
        // clearContent.
        for (int i = CONTENT_SLOTS; i < ROWS * 9; i++) {
            getContainer().setItem(i, filler.copy());
        }
        // Ceiling division with at least one page. 46 items give (46 + 44) / 45 = 2 pages; 0 items
        // give max(1, 0) = 1.
        int totalPages = Math.max(1, (items.size() + CONTENT_SLOTS - 1) / CONTENT_SLOTS);
        // Clamping keeps start inside the list even if page was pushed out of range.
        if (page >= totalPages) {
            page = totalPages - 1;
        }
        if (page < 0) {
            page = 0;
        }
        // Page 1 with 46 items: start = 45, end = min(90, 46) = 46, so only slot 0 is filled.
        int start = page * CONTENT_SLOTS;
        int end = Math.min(start + CONTENT_SLOTS, items.size());
        for (int slot = 0; start + slot < end; slot++) {
            // The lore goes on a copy, so the stored stacks that giveOne and takeOne copy from
            // never carry the menu lore.
            ItemStack display = items.get(start + slot).copy();
            List<Component> lore = new ArrayList<>();
            lore.add(Component.translatable("aap.snap.click_item").withStyle(ChatFormatting.GREEN));
            lore.add(Component.translatable("aap.snap.click_item_self").withStyle(ChatFormatting.AQUA));
            MenuHelper.setLore(display, lore);
            getContainer().setItem(slot, display);
            // Captures the list position, not the slot. On page 1, slot 0 maps to item 45.
            int itemIndex = start + slot;
            leftActions.put(slot, () -> giveOne(itemIndex));
            rightActions.put(slot, () -> takeOne(itemIndex));
        }
        // Navigation
        if (page > 0) {
            // Previous and next appear and get handlers only when another page exists that way.
            // Otherwise the slot keeps its filler and does nothing.
            getContainer().setItem(SLOT_PREV, MenuHelper.button(Items.ARROW,
                    Component.translatable("aap.nav.previous").withStyle(ChatFormatting.AQUA)));
            leftActions.put(SLOT_PREV, () -> {
                page--;
                // Changing page cancels any pending confirmation.
                pendingConfirmSlot = -1;
                buildMenu();
            });
        }
        if (page < totalPages - 1) {
            getContainer().setItem(SLOT_NEXT, MenuHelper.button(Items.ARROW,
                    Component.translatable("aap.nav.next").withStyle(ChatFormatting.AQUA)));
            leftActions.put(SLOT_NEXT, () -> {
                page++;
                pendingConfirmSlot = -1;
                buildMenu();
            });
        }
        // Actions
        getContainer().setItem(SLOT_GIVE_ALL, MenuHelper.button(Items.CHEST,
                Component.translatable("aap.snap.give_all").withStyle(ChatFormatting.GREEN)));
        // Give-all runs on the first click, unlike take-all and replace, which need confirmation.
        leftActions.put(SLOT_GIVE_ALL, this::giveAll);

        getContainer().setItem(SLOT_TAKE_ALL, MenuHelper.button(Items.ENDER_CHEST,
                Component.translatable("aap.snap.take_all").withStyle(ChatFormatting.AQUA),
                Component.translatable("aap.snap.take_hint").withStyle(ChatFormatting.GRAY)));
        leftActions.put(SLOT_TAKE_ALL, () -> confirmThen(SLOT_TAKE_ALL, this::takeAll));

        getContainer().setItem(SLOT_REPLACE, MenuHelper.button(Items.HOPPER,
                Component.translatable("aap.snap.replace").withStyle(ChatFormatting.RED),
                Component.translatable("aap.misc.confirm").withStyle(ChatFormatting.DARK_RED)));
        leftActions.put(SLOT_REPLACE, () -> confirmThen(SLOT_REPLACE, this::replace));

        getContainer().setItem(SLOT_BACK, MenuHelper.button(Items.BARRIER,
                Component.translatable("aap.action.back").withStyle(ChatFormatting.RED)));
        leftActions.put(SLOT_BACK, this::back);
        broadcastChanges();
    }

    /** Clic gauche : redonner un exemplaire de l'objet au joueur. */
    private void giveOne(int index) {
        // Losing the permission makes this return silently. An offline target gets a chat message
        // instead.
        if (!AdminPermissions.RECOVER.check(admin)) {
            return;
        }
        ServerPlayer live = onlineTarget();
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.snap.target_offline")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (index < 0 || index >= items.size()) {
            return;
        }
        ItemStack one = items.get(index).copy();
        // Always exactly one item, whatever the stored size: a stack of 64 still gives 1.
        one.setCount(1);
        ItemSerialization.giveOrDrop(live, one);
        admin.sendSystemMessage(Component.translatable("aap.snap.gave_item", targetName)
                .withStyle(ChatFormatting.GREEN));
        AuditLog.getInstance().record(admin, "RESTORE_ITEM", target, targetName,
                source + ":" + id);
    }

    /** Clic droit : donner un exemplaire de l'objet au staff. */
    private void takeOne(int index) {
        // No online check here, because the item goes to the admin.
        if (!AdminPermissions.RECOVER.check(admin)) {
            return;
        }
        if (index < 0 || index >= items.size()) {
            return;
        }
        ItemStack one = items.get(index).copy();
        one.setCount(1);
        ItemSerialization.giveOrDrop(admin, one);
        admin.sendSystemMessage(Component.translatable("aap.snap.took_item", targetName)
                .withStyle(ChatFormatting.AQUA));
        AuditLog.getInstance().record(admin, "TAKE_ITEM", target, targetName,
                source + ":" + id);
    }

    /** Donne tout le contenu du snapshot au staff. */
    private void takeAll() {
        if (!AdminPermissions.RECOVER.check(admin)) {
            return;
        }
        // Works from the raw snapshot. The count returned by giveBackAll goes into the chat
        // message.
        int count = ItemSerialization.giveBackAll(admin, inv);
        admin.sendSystemMessage(Component.translatable("aap.snap.took_all", count, targetName)
                .withStyle(ChatFormatting.AQUA));
        AuditLog.getInstance().record(admin, "TAKE_INV", target, targetName,
                source + ":" + id);
        // Rebuilds the menu after handing everything over.
        buildMenu();
    }

    /** Restaure le contenu dans l'inventaire du joueur. */
    private void giveAll() {
        if (!AdminPermissions.RECOVER.check(admin)) {
            return;
        }
        ServerPlayer live = onlineTarget();
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.snap.target_offline")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Same as takeAll, but the live target receives the items.
        int count = ItemSerialization.giveBackAll(live, inv);
        admin.sendSystemMessage(Component.translatable("aap.snap.restored_all", count, targetName)
                .withStyle(ChatFormatting.GREEN));
        AuditLog.getInstance().record(admin, "RESTORE_INV", target, targetName,
                source + ":" + id);
        buildMenu();
    }

    private void replace() {
        if (!AdminPermissions.RECOVER.check(admin)) {
            return;
        }
        ServerPlayer live = onlineTarget();
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.snap.target_offline")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Needs the target online, and needs a confirmed double click through confirmThen.
        ItemSerialization.replaceInventory(live, inv);
        admin.sendSystemMessage(Component.translatable("aap.snap.replaced", targetName)
                .withStyle(ChatFormatting.GREEN));
        AuditLog.getInstance().record(admin, "RESTORE_INV", target, targetName,
                source + ":" + id);
        buildMenu();
    }

    private void back() {
        // Only the exact source "death" goes to the death log. Anything else, including an empty
        // source, goes to the snapshot history.
        if ("death".equals(source)) {
            DeathLogMenu.open(admin, target, targetName, online);
        } else {
            SnapshotHistoryMenu.open(admin, target, targetName, online);
        }
    }

    /**
     * Exige deux clics sur le même bouton : le premier envoie un avertissement
     * dans le chat, le second exécute l'action, sans fermer le menu entre les deux.
     */
    private void confirmThen(int slot, Runnable action) {
        // Clicking replace (49) sets pending to 49 and warns. A second click on 49 runs it.
        // Clicking take-all (48) in between moves pending to 48 and warns again.
        if (pendingConfirmSlot != slot) {
            pendingConfirmSlot = slot;
            admin.sendSystemMessage(Component.translatable("aap.misc.confirm")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Reset before running, so the action cannot trigger again without a new pair of clicks.
        pendingConfirmSlot = -1;
        action.run();
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId >= 0 && slotId < ROWS * 9 && MenuHelper.pressesButton(type)) {
            // A press on any other slot clears the pending state before dispatch. So replace, then
            // an item, then replace again needs one more confirmation.
            if (pendingConfirmSlot != -1 && pendingConfirmSlot != slotId) {
                // Un clic sur un autre slot annule une confirmation en attente
                if (pendingConfirmSlot < ROWS * 9) {
                    pendingConfirmSlot = -1;
                }
            }
            // Button 1 is the right button. Control-row buttons have only left handlers, so
            // right-clicking them does nothing.
            Runnable r = (button == 1 ? rightActions : leftActions).get(slotId);
            if (r != null) {
                r.run();
            }
            // Emptying the cursor and broadcasting keeps the client from keeping a displayed stack
            // after the click.
            setCarried(ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        // les clics hors des slots de la visionneuse sont ignorés
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        // Shift-transfers move nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player p) {
        // Always true, so the menu is never closed by a validity check.
        return true;
    }

    @Override
    protected Slot addSlot(Slot s) {
        return super.addSlot(s);
    }
}
