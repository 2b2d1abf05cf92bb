/*
 * Lets an admin switch a target player's game mode from a three-row chest menu. open checks the
 * GAMEMODE permission before opening anything. The constructor fills the container through
 * buildMenu, which draws one button per mode and stores click handlers by slot in actions. clicked
 * runs the handler for a button press in the menu's own slots. apply checks permission and
 * presence again, sets the mode, logs it, and rebuilds so the icons and handlers match the new
 * current mode.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;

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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;

/**
 * GUI de changement de mode de jeu : le clic applique le mode à la cible,
 * la lore indique quels modes sont autorisés pour l'admin et le menu se
 * reconstruit après chaque application.
 */
public class GameModeMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 3;

    /**
     * Slots 10, 12, 14 and 16 are columns 1, 3, 5 and 7 of the middle row of the 27-slot grid
     * (slot 10 = 9 + 1).
     */
    private static final Entry[] ENTRIES = new Entry[] {
            new Entry(GameType.SURVIVAL, 10, Items.IRON_SWORD),
            new Entry(GameType.CREATIVE, 12, Items.COMMAND_BLOCK),
            new Entry(GameType.ADVENTURE, 14, Items.FILLED_MAP),
            new Entry(GameType.SPECTATOR, 16, Items.ENDER_EYE),
    };

    private final ServerPlayer admin;
    private final UUID target;
    private final String targetName;
    /**
     * Maps a slot to its handler. buildMenu empties and refills it on every rebuild, so only slots
     * registered by the latest build react to clicks.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    public static void open(ServerPlayer admin, UUID target, String name) {
        // Without the permission the admin only gets a chat error and no menu opens.
        if (!AdminPermissions.GAMEMODE.check(admin)) {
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
                // The target name fills the argument of the translated title.
                return Component.translatable("aap.gamemode.title", name);
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new GameModeMenu(id, inv, admin, target, name);
            }
        });
    }

    public GameModeMenu(int id, Inventory inv, ServerPlayer admin, UUID target, String name) {
        // The 27 slots live in a new SimpleContainer owned by this menu alone, sized by ROWS * 9.
        super(MenuType.GENERIC_9x3, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        this.target = target;
        this.targetName = name;
        // Runs last because buildMenu reads admin and target.
        buildMenu();
    }

    private void buildMenu() {
        // Clearing the items and handlers first keeps anything stale out of a rebuild; after
        // switching to creative, the creative slot loses its handler.
        getContainer().clearContent();
        actions.clear();
        ItemStack filler = MenuHelper.filler();
        // Each slot gets its own copy of the filler, so later setItem calls never share one stack
        // between slots.
        for (int i = 0; i < ROWS * 9; i++) {
            getContainer().setItem(i, filler.copy());
        }
        // The target is looked up by UUID on every build. When offline it is null, current stays
        // null, and no entry counts as current.
        ServerPlayer live = admin.server.getPlayerList().getPlayer(target);
        GameType current = live == null ? null : live.gameMode.getGameModeForPlayer();

        for (Entry entry : ENTRIES) {
            boolean allowed = AdminPermissions.canSetGameMode(admin, entry.mode);
            boolean isCurrent = current == entry.mode;
            List<Component> lore = new ArrayList<>();
            if (isCurrent) {
                lore.add(Component.translatable("aap.gamemode.is_current")
                        .withStyle(ChatFormatting.GOLD));
            }
            if (allowed) {
                lore.add(Component.translatable("aap.gamemode.allowed")
                        .withStyle(ChatFormatting.GREEN));
                if (!isCurrent) {
                    lore.add(Component.translatable("aap.gamemode.click_apply")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
            } else {
                lore.add(Component.translatable("aap.gamemode.denied")
                        .withStyle(ChatFormatting.RED));
            }
            lore.add(Component.literal(
                            AdminPermissions.forGameMode(entry.mode).fullNode())
                    .withStyle(ChatFormatting.DARK_GRAY));

            // Denied (red) takes priority over current (gold), which takes priority over green. An
            // allowed creative entry for a target already in creative shows gold.
            ChatFormatting nameColor = !allowed ? ChatFormatting.RED
                    : isCurrent ? ChatFormatting.GOLD
                    : ChatFormatting.GREEN;
            // Denied modes show a barrier instead of their own icon.
            ItemLike icon = allowed ? entry.icon : Items.BARRIER;
            getContainer().setItem(entry.slot, MenuHelper.button(icon,
                    Component.translatable("aap.gamemode.mode." + entry.mode.getName()).withStyle(nameColor),
                    lore.toArray(new Component[0])));

            // A handler exists only when the mode is allowed, the target is online and the mode
            // differs from the current one. Clicking anything else does nothing.
            if (allowed && live != null && !isCurrent) {
                actions.put(entry.slot, () -> apply(entry.mode));
            }
        }
        // Slot 4, the top-row centre, shows the offline notice only when the lookup failed.
        if (live == null) {
            getContainer().setItem(4, MenuHelper.button(Items.PAPER,
                    Component.translatable("aap.player.offline").withStyle(ChatFormatting.RED)));
        }
        getContainer().setItem(22, MenuHelper.button(Items.BARRIER,
                Component.translatable("aap.action.back").withStyle(ChatFormatting.RED)));
        // The online flag passed to the detail menu is checked at click time, not at build time.
        actions.put(22, () -> PlayerDetailMenu.open(admin, target, targetName,
                admin.server.getPlayerList().getPlayer(target) != null));
        broadcastChanges();
    }

    private void apply(GameType mode) {
        // Permission is checked again at click time, because it may have changed since the menu
        // was built.
        if (!AdminPermissions.canSetGameMode(admin, mode)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission")
                    .withStyle(ChatFormatting.RED));
            buildMenu();
            return;
        }
        ServerPlayer live = admin.server.getPlayerList().getPlayer(target);
        // The target may have left after the build. The rebuild then shows the offline notice and
        // drops the mode handlers.
        if (live == null) {
            admin.sendSystemMessage(Component.translatable("aap.player.offline")
                    .withStyle(ChatFormatting.RED));
            buildMenu();
            return;
        }
        // The mode is set before logging and messaging. The rebuild afterwards marks it as
        // current.
        live.setGameMode(mode);
        AuditLog.getInstance().record(admin, "GAMEMODE", target, targetName, mode.getName());
        admin.sendSystemMessage(Component.translatable("aap.gamemode.set",
                        targetName, Component.translatable("aap.gamemode.mode." + mode.getName()))
                .withStyle(ChatFormatting.GREEN));
        buildMenu();
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Only PICKUP or QUICK_MOVE on slots 0–26 dispatch. Other clicks, including those on the
        // admin's own inventory slots, return without calling super, so nothing moves.
        if (slotId >= 0 && slotId < ROWS * 9 && MenuHelper.pressesButton(type)) {
            Runnable r = actions.get(slotId);
            if (r != null) {
                r.run();
            }
            // Emptying the cursor and broadcasting keeps the client from holding a copy of the
            // clicked button.
            setCarried(ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        // les clics hors des slots du menu sont ignorés
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        // Shift-transfers move nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player p) {
        return true;
    }

    private record Entry(GameType mode, int slot, ItemLike icon) {
    }
}
