/*
 * Builds a 9x6 info and action menu for one player. The whole grid is filler, overwritten by the
 * head, an optional FTB info item and eight action buttons. Each button is drawn active or greyed
 * out from two flags: the admin's permission for it and whether its action needs the target
 * online. Only active buttons get an entry in the slot-to-action map, and clicked runs that entry.
 * Status is read once per build for the display. Actions that depend on it look the player up
 * again when clicked.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.event.ChatListener;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.FTBDataReader;
import com.velvinex.aap.util.FreezeManager;
import com.velvinex.aap.util.JailManager;
import com.velvinex.aap.util.LoginTracker;
import com.velvinex.aap.util.MuteManager;
import com.velvinex.aap.util.PlayerStopManager;
import com.velvinex.aap.util.SkullCache;
import com.velvinex.aap.util.TimeFormat;
import com.velvinex.aap.util.VanishManager;
import com.velvinex.aap.util.WarnManager;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * One player's details: their head with what the managers know of them, their
 * FTB Essentials homes and last-seen place, and buttons to the per-player menus.
 * Requires {@link AdminPermissions#OPEN}; each button is active only for an
 * admin holding the permission its action needs. Online status is read from
 * the live player list, not from the caller's flag.
 */
public class PlayerDetailMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    /**
     * Slot 13 is the centre of the second row, and slot 15 sits two columns to its right.
     */
    private static final int SLOT_HEAD = 13;
    private static final int SLOT_FTB = 15;
    private static final int SLOT_BACK = 49;
    /**
     * Home lines beyond this count are folded into one "more" line.
     */
    private static final int MAX_HOMES = 10;

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    private final Map<Integer, Runnable> actions = new HashMap<>();

    public static void open(ServerPlayer admin, UUID uuid, String name, boolean online) {
        // A null admin or uuid opens nothing. OPEN is checked before the menu is created.
        if (admin == null || uuid == null) return;
        if (!AdminPermissions.OPEN.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() { return Component.translatable("aap.detail.title", name); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new PlayerDetailMenu(id, inv, admin, uuid, name);
            }
        });
    }

    public PlayerDetailMenu(int id, Inventory inv, ServerPlayer admin, UUID target, String name) {
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        buildMenu();
    }

    private ServerPlayer live() {
        // Null when the target is offline.
        return admin.server.getPlayerList().getPlayer(target);
    }

    private void buildMenu() {
        getContainer().clearContent();
        actions.clear();
        ItemStack filler = MenuHelper.filler();
        // Unlike the list menus, every slot starts as filler. The head, buttons and back button
        // then overwrite their slots.
        for (int i = 0; i < ROWS * 9; i++) getContainer().setItem(i, filler.copy());

        // Read once per build. The head colour and the invsee button's availability reflect the
        // status at this moment.
        boolean online = live() != null;
        getContainer().setItem(SLOT_HEAD, head(online));
        ItemStack ftb = ftbInfo();
        // With no FTB data, the slot keeps its filler.
        if (ftb != null) getContainer().setItem(SLOT_FTB, ftb);

        // One RECOVER check serves the history, drop-log and death-log buttons.
        boolean recover = AdminPermissions.RECOVER.check(admin);
        // The warn button starts a chat session for the warning and closes the container, so the
        // admin's next chat input goes to that session.
        button(28, Items.PAPER, "aap.action.warn", AdminPermissions.WARN_EDIT.check(admin), true, () -> {
            ChatListener.startWarnSession(admin, target, targetName);
            admin.closeContainer();
        });
        button(30, Items.BOOK, "aap.action.warnings", AdminPermissions.WARN_VIEW.check(admin), true,
                () -> WarnListMenu.open(admin, target, targetName));
        button(32, Items.COMMAND_BLOCK, "aap.action.gamemode", AdminPermissions.GAMEMODE.check(admin), true,
                () -> GameModeMenu.open(admin, target, targetName));
        // Inventory viewing is the only button marked as needing the target online. The others
        // pass true for availability.
        button(34, Items.CHEST, "aap.action.invsee", AdminPermissions.INVSEE.check(admin), online,
                this::openInventory);
        // These buttons work offline too; the online flag they pass is resolved when clicked.
        button(37, Items.ENDER_CHEST, "aap.action.enderchest", AdminPermissions.ENDERCHEST.check(admin), true,
                () -> EnderChestMenu.open(admin, target, targetName, live() != null));
        button(39, Items.CLOCK, "aap.action.invhistory", recover, true,
                () -> SnapshotHistoryMenu.open(admin, target, targetName, live() != null));
        button(41, Items.HOPPER, "aap.action.droplog", recover, true,
                () -> DropLogMenu.open(admin, target, targetName, live() != null));
        button(43, Items.SKELETON_SKULL, "aap.action.deaths", recover, true,
                () -> DeathLogMenu.open(admin, target, targetName, live() != null));

        getContainer().setItem(SLOT_BACK, MenuHelper.back());
        actions.put(SLOT_BACK, () -> AdminPanelMenu.open(admin));
        broadcastChanges();
    }

    /**
     * An action button. Without its permission, or while the target is offline
     * for an online-only action, it is greyed out and does nothing.
     */
    private void button(int slot, ItemLike icon, String key, boolean allowed, boolean available, Runnable action) {
        boolean active = allowed && available;
        // A missing permission takes precedence. An admin without the permission whose target is
        // offline sees only the no-permission line.
        Component[] lore = !allowed ? new Component[] { MenuHelper.line(ChatFormatting.RED, "aap.error.no_permission") }
                : !available ? new Component[] { MenuHelper.line(ChatFormatting.RED, "aap.player.offline") }
                : new Component[0];
        getContainer().setItem(slot, MenuHelper.button(icon,
                Component.translatable(key).withStyle(active ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY), lore));
        // Inactive buttons get no action, so clicking them does nothing.
        if (active) actions.put(slot, action);
    }

    private void openInventory() {
        ServerPlayer live = live();
        // The target may have left after the menu was built. Rebuilding then shows the button
        // greyed out.
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.snap.target_offline").withStyle(ChatFormatting.RED));
            buildMenu();
            return;
        }
        InvseeMenu.open(admin, live, targetName);
    }

    /** The target's head, labelled with their status, login times, warnings and sanctions. */
    private ItemStack head(boolean online) {
        List<Component> lore = new ArrayList<>();
        lore.add(MenuHelper.line(online ? ChatFormatting.GREEN : ChatFormatting.GRAY,
                online ? "aap.player.online" : "aap.player.offline"));
        LoginTracker.LoginRecord rec = LoginTracker.getInstance().get(target);
        if (rec != null) {
            // The relative last-seen line appears only for an offline target with a positive
            // logout time.
            if (!online && rec.lastLogout() > 0) {
                lore.add(Component.translatable("aap.info.last_seen").withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.literal(" " + TimeFormat.relativeToNow(rec.lastLogout()))
                                .withStyle(ChatFormatting.GRAY)));
            }
            lore.add(MenuHelper.line(ChatFormatting.GRAY, "aap.detail.first_seen", TimeFormat.absolute(rec.firstSeen())));
            lore.add(MenuHelper.line(ChatFormatting.GRAY, "aap.detail.last_login", TimeFormat.absolute(rec.lastLogin())));
            lore.add(MenuHelper.line(ChatFormatting.GRAY, "aap.detail.last_logout", TimeFormat.absolute(rec.lastLogout())));
        }
        lore.add(MenuHelper.line(ChatFormatting.GOLD, "aap.detail.warnings",
                WarnManager.getInstance().getWarnCount(target)));
        // Each sanction line reads red "yes" when it applies and dark grey "no" otherwise.
        lore.add(state("aap.detail.jailed", JailManager.getInstance().isJailed(target)));
        lore.add(state("aap.detail.muted", MuteManager.getInstance().isMuted(target)));
        lore.add(state("aap.detail.frozen", FreezeManager.getInstance().isFrozen(target)));
        lore.add(state("aap.detail.stopped", PlayerStopManager.getInstance().isStopped(target)));
        lore.add(state("aap.detail.vanished", VanishManager.getInstance().isVanished(target)));
        return MenuHelper.labeled(SkullCache.head(targetName, target),
                Component.literal(targetName).withStyle(online ? ChatFormatting.GREEN : ChatFormatting.WHITE), lore);
    }

    private static Component state(String key, boolean on) {
        return MenuHelper.line(on ? ChatFormatting.RED : ChatFormatting.DARK_GRAY, key,
                Component.translatable(on ? "aap.misc.yes" : "aap.misc.no"));
    }

    /** FTB Essentials homes and last-seen place, or null when there are none. */
    private ItemStack ftbInfo() {
        FTBDataReader.PlayerFTBData data = FTBDataReader.getInstance().readPlayer(target);
        // Returns null when there are no homes and no last-seen place.
        if (data.homes().isEmpty() && data.lastSeen() == null) return null;
        List<Component> lore = new ArrayList<>();
        if (!data.homes().isEmpty()) {
            lore.add(MenuHelper.line(ChatFormatting.YELLOW, "aap.detail.homes", data.homes().size()));
            int shown = 0;
            for (FTBDataReader.HomeLocation home : data.homes().values()) {
                // With 13 homes, homes 1 to 10 are listed. On the 11th pass shown is 10, so "3
                // more" is added and the loop stops. With exactly 10 homes, the loop ends without
                // the extra line.
                if (shown++ == MAX_HOMES) {
                    lore.add(MenuHelper.line(ChatFormatting.DARK_GRAY, "aap.misc.more",
                            data.homes().size() - MAX_HOMES));
                    break;
                }
                lore.add(Component.literal(" " + home.name() + ": "
                        + MenuHelper.place(home.dimension(), home.x(), home.y(), home.z())).withStyle(ChatFormatting.GRAY));
            }
        }
        FTBDataReader.LastSeenLocation seen = data.lastSeen();
        if (seen != null) {
            String where = MenuHelper.place(seen.dimension(), seen.x(), seen.y(), seen.z())
                    + (seen.time() > 0 ? " (" + TimeFormat.absolute(seen.time()) + ")" : "");
            lore.add(MenuHelper.line(ChatFormatting.YELLOW, "aap.detail.ftb_last_seen", where));
        }
        return MenuHelper.button(Items.FILLED_MAP,
                Component.translatable("aap.detail.ftb").withStyle(ChatFormatting.AQUA), lore.toArray(new Component[0]));
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Clicks outside the 54 menu slots, and click types that are not button presses, are
        // ignored.
        if (slotId < 0 || slotId >= ROWS * 9 || !MenuHelper.pressesButton(type)) return;
        Runnable r = actions.get(slotId);
        if (r != null) r.run();
        // The cursor is cleared after each handled click, and no item is ever moved.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Shift-clicks move nothing, and the menu stays open until closed.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return true; }
}
