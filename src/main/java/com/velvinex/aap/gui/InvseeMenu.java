package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Véritable inventaire du joueur cible, utilisant le système de menus natif
 * de Minecraft (générique 3 lignes). Les items peuvent réellement être retirés
 * ou échangés : les modifications sont appliquées directement au joueur cible.
 * L'ouverture est journalisée.
 */
public class InvseeMenu extends ChestMenu implements AAPItemMenu {

    private static final int ROWS = 3;

    public static void open(ServerPlayer admin, ServerPlayer target, String name) {
        if (admin == null || target == null) {
            return;
        }
        if (!AdminPermissions.INVSEE.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission")
                    .withStyle(ChatFormatting.RED));
            return;
        }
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
                return new InvseeMenu(id, inv, target.getInventory());
            }
        });
    }

    public InvseeMenu(int id, Inventory viewerInventory, Inventory targetInventory) {
        super(MenuType.GENERIC_9x3, id, viewerInventory, targetInventory, ROWS);
    }
}
