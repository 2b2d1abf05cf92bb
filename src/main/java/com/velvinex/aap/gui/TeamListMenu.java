/*
 * Shows every FTB team as a chest-menu button, 45 to a page, to admins holding the teams
 * permission. open checks the permission and opens the menu, and the constructor and each page
 * change call buildMenu, which refills the container and the actions map from scratch. clicked
 * looks up the slot in that map and runs its action, so only the arrows and the back button
 * respond. Team buttons only show lore that combines team data with claim counts.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.ClaimsReader;
import com.velvinex.aap.util.FTBChunksReader;
import com.velvinex.aap.util.FTBTeamsReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
 * FTB Teams browser: one item per team with its type, members and ranks, and
 * claimed / force-loaded chunk counts. Requires {@link AdminPermissions#TEAMS}.
 */
public class TeamListMenu extends ChestMenu implements AAPMenu {

    /**
     * The top five rows (slots 0 to 44) hold teams, and the bottom row holds filler, the page
     * arrows at its two ends and the back button in its middle.
     */
    private static final int ROWS = 6;
    private static final int PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 53;
    private static final int MAX_MEMBERS = 15;

    private final ServerPlayer admin;
    /**
     * Maps a container slot to what clicking it does; it is cleared and refilled on every rebuild,
     * so a slot acts only while its button is shown.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    private int page = 0;

    public static void open(ServerPlayer admin) {
        if (admin == null) return;
        // A refused player gets a red chat message and no menu.
        if (!AdminPermissions.TEAMS.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() { return Component.translatable("aap.team.list.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new TeamListMenu(id, inv, admin);
            }
        });
    }

    public TeamListMenu(int id, Inventory inv, ServerPlayer admin) {
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(ROWS * 9), ROWS);
        this.admin = admin;
        buildMenu();
    }

    private void buildMenu() {
        getContainer().clearContent();
        actions.clear();
        ItemStack filler = MenuHelper.filler();
        // The whole bottom row gets filler first; the arrows and back button then overwrite their
        // slots.
        for (int i = PER_PAGE; i < ROWS * 9; i++) getContainer().setItem(i, filler.copy());

        List<FTBTeamsReader.Team> teams = new ArrayList<>(FTBTeamsReader.getInstance().getTeams());
        teams.sort(Comparator.comparing((FTBTeamsReader.Team t) -> t.name().toLowerCase(Locale.ROOT)));
        // Ceiling division with a floor of one page, then the kept page is clamped into range: 46
        // teams give (46+44)/45 = 2 pages and 0 teams give 1, so a page left past the end after
        // teams disappear falls back to the last one.
        int totalPages = Math.max(1, (teams.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, totalPages - 1));
        if (teams.isEmpty()) {
            getContainer().setItem(22, MenuHelper.button(Items.BOOK,
                    MenuHelper.line(ChatFormatting.GRAY, "aap.team.none")));
        }
        // slot restarts at 0 while i starts at the page's first team, so page 1 shows teams 45 to
        // 89.
        for (int slot = 0, i = page * PER_PAGE; slot < PER_PAGE && i < teams.size(); slot++, i++) {
            getContainer().setItem(slot, teamItem(teams.get(i)));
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
        actions.put(SLOT_BACK, () -> AdminPanelMenu.open(admin));
        broadcastChanges();
    }

    private static ItemStack teamItem(FTBTeamsReader.Team team) {
        List<Component> lore = new ArrayList<>();
        lore.add(MenuHelper.line(ChatFormatting.YELLOW, "aap.team.type",
                team.type().name().toLowerCase(Locale.ROOT)));
        lore.add(MenuHelper.line(ChatFormatting.YELLOW, "aap.team.members", team.members().size()));
        List<UUID> memberIds = new ArrayList<>();
        for (FTBTeamsReader.Member member : team.members()) {
            // Every member id is collected for the claim lookup, but only the first 15 members get
            // a lore line; with 20 members, 15 are listed and the more line reports 5.
            memberIds.add(member.id());
            if (memberIds.size() <= MAX_MEMBERS) {
                lore.add(Component.literal(" " + member.name() + " (" + member.rank().toLowerCase(Locale.ROOT) + ")")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        if (memberIds.size() > MAX_MEMBERS) {
            lore.add(MenuHelper.line(ChatFormatting.DARK_GRAY, "aap.misc.more", memberIds.size() - MAX_MEMBERS));
        }
        FTBChunksReader.ClaimStats claims = ClaimsReader.forTeam(team.id(), memberIds);
        lore.add(MenuHelper.line(ChatFormatting.AQUA, "aap.team.claimed", claims.claimed()));
        lore.add(MenuHelper.line(ChatFormatting.AQUA, "aap.team.force_loaded", claims.forceLoaded()));
        return MenuHelper.button(Items.WHITE_BANNER, Component.literal(team.name()).withStyle(ChatFormatting.GOLD),
                lore.toArray(new Component[0]));
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Slots beyond the 54 container slots (the player's own inventory) and click types that
        // don't press a button are ignored, and super.clicked is never called, so no item can be
        // moved in or out.
        if (slotId < 0 || slotId >= ROWS * 9 || !MenuHelper.pressesButton(type)) return;
        Runnable r = actions.get(slotId);
        if (r != null) r.run();
        // Clearing the cursor and broadcasting resyncs the client so nothing stays held after a
        // click.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Shift-clicks move nothing, and the menu never closes itself for being out of reach.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return true; }
}
