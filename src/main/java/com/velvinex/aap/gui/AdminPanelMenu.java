/*
 * Shows a 6x9 chest GUI that lists players as heads: online players merged with cached offline
 * ones, filtered by a per-admin name search and paged 36 at a time. Each rebuild clears the
 * container and both click-action maps, then refills the top controls, the head grid and the
 * bottom navigation, registering a Runnable per slot for left and right clicks. clicked() runs the
 * Runnable for the slot and button and never calls the superclass click handling, so slot contents
 * are not moved by clicks. The search text sits in a static map keyed by admin UUID and outlives
 * the menu, while the online-only flag and the page belong to each menu instance.
 */
package com.velvinex.aap.gui;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.event.ChatListener;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.OfflinePlayerManager;
import com.velvinex.aap.util.SkullCache;
import com.velvinex.aap.util.TimeFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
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
 * Master admin panel: a paginated list of online and offline players.
 * Requires {@link AdminPermissions#OPEN}.
 *
 * Click a player head to open {@link PlayerDetailMenu}.
 */
public class AdminPanelMenu extends ChestMenu implements AAPMenu {

    private static final int ROWS = 6;
    private static final int COLS = 9;
    /**
     * 54 slots, matching the GENERIC_9x6 menu type passed to the superclass.
     */
    private static final int TOTAL = ROWS * COLS;

    // Permanent fixtures (top row)
    private static final int SLOT_FILTER  = 0;
    /**
     * Middle of the top row.
     */
    private static final int SLOT_SEARCH  = 4;
    // Global team browser. Always shown; clickable only with
    // AdminPermissions.TEAMS.
    private static final int SLOT_TEAMS   = 8;

    // Content (rows 1-4), 36 slots per page
    private static final int CONTENT_START = 9;
    /**
     * Inclusive end: slots 9 through 44 make up 36 slots, which equals PER_PAGE.
     */
    private static final int CONTENT_END   = 44;
    private static final int PER_PAGE      = 36;

    // Bottom row navigation
    private static final int SLOT_PREV        = 45;
    /**
     * Bottom row spans slots 45 to 53: previous at the left end, next at the right end, info in
     * the middle at 49.
     */
    private static final int SLOT_NEXT        = 53;
    private static final int SLOT_FILTER_INFO = 49;

    // Per-admin search string. Persists across open/close.
    private static final Map<UUID, String> SEARCH = new ConcurrentHashMap<>();

    /**
     * The viewing admin; permission checks, the search lookup and every action target this player.
     */
    private final ServerPlayer admin;
    /**
     * Slot number to action for left clicks; rebuilt from empty on every buildMenu.
     */
    private final Map<Integer, Runnable> leftActions = new HashMap<>();
    /**
     * Slot number to action for right clicks (button 1).
     */
    private final Map<Integer, Runnable> rightActions = new HashMap<>();
    /**
     * Per-instance view state, so each newly opened panel starts on page 0 showing all players.
     */
    private boolean onlineOnly = false;
    private int page = 0;

    /**
     * Opens with whatever search is already stored for this admin.
     */
    public static void open(ServerPlayer admin) {
        open(admin, null);
    }

    /**
     * The permission check runs before the search is touched. A null initialSearch keeps the
     * stored search, and a blank one clears it through setSearch.
     */
    public static void open(ServerPlayer admin, String initialSearch) {
        if (admin == null) return;
        if (!AdminPermissions.OPEN.check(admin)) {
            admin.sendSystemMessage(Component.translatable("aap.error.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        if (initialSearch != null) setSearch(admin.getUUID(), initialSearch);
        admin.openMenu(new MenuProvider() {
            @Override public boolean shouldTriggerClientSideContainerClosingOnOpen() { return false; }
            @Override public Component getDisplayName() { return Component.translatable("aap.menu.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new AdminPanelMenu(id, inv, admin);
            }
        });
    }

    /**
     * A null or blank query removes the entry; otherwise the trimmed text is stored, so "  ab "
     * becomes "ab".
     */
    public static void setSearch(UUID admin, String query) {
        if (admin == null) return;
        if (query == null || query.isBlank()) SEARCH.remove(admin);
        else SEARCH.put(admin, query.trim());
    }

    public static void clearSearch(UUID admin) { if (admin != null) SEARCH.remove(admin); }
    public static String getSearch(UUID admin) { return admin == null ? null : SEARCH.get(admin); }

    public AdminPanelMenu(int id, Inventory inv, ServerPlayer admin) {
        // The SimpleContainer only holds the display items the menu builds.
        super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(TOTAL), ROWS);
        this.admin = admin;
        buildMenu();
    }

    private void buildMenu() {
        // Clearing first keeps items and actions from the previous page from lingering; for
        // example, the previous arrow is gone after going back to page 0.
        getContainer().clearContent();
        leftActions.clear();
        rightActions.clear();

        ItemStack filler = MenuHelper.filler();
        getContainer().setItem(SLOT_FILTER_INFO, filler.copy());

        // Collect + filter
        List<Entry> entries = collectEntries();
        // Ceiling division with a minimum of one page: 0 entries give 1 page, 36 give 1, and 37
        // give 2.
        int totalPages = Math.max(1, (entries.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps the page when the list shrinks; being on page 2 when only 10 entries remain moves
        // to page 0.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        // Top-row controls
        buildTopRow();

        // Content
        buildHeads(entries, totalPages);

        // Bottom nav row (buttons where applicable)
        buildNavRow(entries.size(), totalPages);

        // Pushes the rebuilt contents to the client.
        broadcastChanges();
    }

    private void buildTopRow() {
        // Filter toggle
        ItemStack filter = MenuHelper.button(onlineOnly ? Items.LIME_DYE : Items.GRAY_DYE,
            Component.translatable(onlineOnly ? "aap.menu.filter.online" : "aap.menu.filter.all")
                .withStyle(ChatFormatting.YELLOW));
        getContainer().setItem(SLOT_FILTER, filter);
        // Both buttons toggle the filter, and the page resets to 0 because the page count changes.
        leftActions.put(SLOT_FILTER, () -> { onlineOnly = !onlineOnly; page = 0; buildMenu(); });
        rightActions.put(SLOT_FILTER, () -> { onlineOnly = !onlineOnly; page = 0; buildMenu(); });

        // Search — done in chat. Left-click starts a chat search session
        // and closes the GUI; right-click clears the current search.
        List<Component> searchLore = new ArrayList<>();
        searchLore.add(Component.translatable("aap.action.search.hint").withStyle(ChatFormatting.GRAY));
        String current = SEARCH.get(admin.getUUID());
        if (current != null && !current.isBlank()) {
            searchLore.add(Component.translatable("aap.action.search.current")
                    .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(" " + current).withStyle(ChatFormatting.AQUA)));
            searchLore.add(Component.translatable("aap.action.search.clear")
                    .withStyle(ChatFormatting.RED));
        }
        ItemStack search = MenuHelper.button(Items.COMPASS,
            Component.translatable("aap.action.search").withStyle(ChatFormatting.AQUA),
            searchLore.toArray(new Component[0]));
        getContainer().setItem(SLOT_SEARCH, search);
        leftActions.put(SLOT_SEARCH, () -> {
            // Hand off to ChatListener. See
            // ChatListener.startSearchSession().
            ChatListener.startSearchSession(admin);
            admin.closeContainer();
        });
        // Right-click clears the search and rebuilds this same menu in place.
        rightActions.put(SLOT_SEARCH, () -> { clearSearch(admin.getUUID()); page = 0; buildMenu(); });

        // Teams browser entry. Visible to every admin with the panel
        // but only clickable with AdminPermissions.TEAMS.
        ItemStack teams = MenuHelper.button(Items.WHITE_BANNER,
            Component.translatable("aap.team.browse").withStyle(ChatFormatting.GOLD),
            Component.translatable("aap.team.browse.hint").withStyle(ChatFormatting.GRAY));
        getContainer().setItem(SLOT_TEAMS, teams);
        // Without TEAMS no action is registered, so clicking the banner does nothing.
        if (AdminPermissions.TEAMS.check(admin)) {
            leftActions.put(SLOT_TEAMS, () -> TeamListMenu.open(admin));
        }
    }

    private void buildHeads(List<Entry> entries, int totalPages) {
        // Page 1 starts at entry 36 and fills slots 9 to 44 with entries 36 to 71.
        int from = page * PER_PAGE;
        int slot = CONTENT_START;
        // Stops at the end of the list or after slot 44; unused content slots stay empty from the
        // earlier clearContent.
        for (int i = from; i < entries.size() && slot <= CONTENT_END; i++, slot++) {
            Entry entry = entries.get(i);
            ItemStack head = SkullCache.head(entry.name, entry.id);
            List<Component> lore = new ArrayList<>();
            lore.add(Component.translatable(entry.online ? "aap.player.online" : "aap.player.offline")
                .withStyle(entry.online ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            // Online entries are built with lastSeen 0, so only offline players with a known time
            // show a last-seen line.
            if (!entry.online && entry.lastSeen > 0) {
                lore.add(Component.translatable("aap.info.last_seen").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(" " + TimeFormat.relativeToNow(entry.lastSeen)).withStyle(ChatFormatting.GRAY)));
            }
            Component name = Component.literal(entry.name).withStyle(entry.online ? ChatFormatting.GREEN : ChatFormatting.WHITE);
            // Label the head with the player-name title + status lore.
            MenuHelper.labeled(head, name, lore);
            getContainer().setItem(slot, head);

            // Copied into locals so the click lambdas capture this entry's values.
            UUID id = entry.id;
            String targetName = entry.name;
            boolean targetOnline = entry.online;
            leftActions.put(slot, () -> PlayerDetailMenu.open(admin, id, targetName, targetOnline));
            rightActions.put(slot, () -> PlayerDetailMenu.open(admin, id, targetName, targetOnline));
        }
    }

    private void buildNavRow(int totalEntries, int totalPages) {
        // Previous appears only past the first page and next only before the last; where a button
        // is absent no action is registered, so those slots do nothing.
        if (page > 0) {
            getContainer().setItem(SLOT_PREV, MenuHelper.button(Items.ARROW, Component.translatable("aap.nav.previous").withStyle(ChatFormatting.YELLOW)));
            leftActions.put(SLOT_PREV, () -> { page--; buildMenu(); });
        }
        if (page < totalPages - 1) {
            getContainer().setItem(SLOT_NEXT, MenuHelper.button(Items.ARROW, Component.translatable("aap.nav.next").withStyle(ChatFormatting.YELLOW)));
            leftActions.put(SLOT_NEXT, () -> { page++; buildMenu(); });
        }
        // Info slot (display only)
        List<Component> info = new ArrayList<>();
        info.add(Component.translatable(onlineOnly ? "aap.menu.filter.online" : "aap.menu.filter.all")
            .withStyle(ChatFormatting.GRAY));
        // totalEntries is the count after filtering, not the number of known players.
        info.add(Component.translatable("aap.misc.warn_count", totalEntries).withStyle(ChatFormatting.DARK_GRAY));
        String current = SEARCH.get(admin.getUUID());
        if (current != null && !current.isBlank()) {
            info.add(Component.translatable("aap.action.search.current").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(" " + current).withStyle(ChatFormatting.AQUA)));
        }
        getContainer().setItem(SLOT_FILTER_INFO, MenuHelper.button(Items.BOOK,
            Component.translatable("aap.menu.title").withStyle(ChatFormatting.GOLD), info.toArray(new Component[0])));
    }

    private List<Entry> collectEntries() {
        // Keyed by UUID, and online players are added first. Offline summaries are added only when
        // the id is absent, so a player who is online is listed once, as online.
        Map<UUID, Entry> byId = new HashMap<>();
        MinecraftServer server = admin.serverLevel().getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            byId.put(p.getUUID(), new Entry(p.getUUID(), p.getGameProfile().getName(), true, 0L));
        }
        if (!onlineOnly) {
            // If the offline lookup fails, the error is logged and the panel still lists online
            // players.
            try {
                for (OfflinePlayerManager.CachedPlayerSummary s : OfflinePlayerManager.getInstance().getAllOfflinePlayers()) {
                    if (s == null || s.id() == null) continue;
                    if (!byId.containsKey(s.id())) byId.put(s.id(), new Entry(s.id(), s.name(), false, s.lastSeen()));
                }
            } catch (Exception e) { AAPMod.LOGGER.warn("Failed to list offline players for admin panel", e); }
        }
        String filter = SEARCH.get(admin.getUUID());
        List<Entry> result = new ArrayList<>();
        for (Entry entry : byId.values()) {
            // Case-insensitive substring match: the filter "AB" matches the name "Xabc".
            if (filter != null && !filter.isBlank()) {
                String name = entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT);
                if (!name.contains(filter.toLowerCase(Locale.ROOT))) continue;
            }
            result.add(entry);
        }
        // Online players first, then by lowercase name.
        result.sort(Comparator.comparing((Entry e) -> e.online ? 0 : 1)
            .thenComparing(e -> e.name == null ? "" : e.name.toLowerCase(Locale.ROOT)));
        return result;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Ignores slot ids outside 0 to 53, such as the player's own inventory slots from 54
        // upward or -999 for clicks outside the window. It also ignores click types that
        // MenuHelper.pressesButton rejects.
        if (slotId < 0 || slotId >= TOTAL || !MenuHelper.pressesButton(type)) return;
        // Button 1 is a right click; any other button uses the left-click map.
        Runnable r = (button == 1 ? rightActions : leftActions).get(slotId);
        if (r != null) r.run();
        // Empties the cursor so no item is left held after a button press.
        setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Shift-clicks move nothing.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    /**
     * The menu stays open regardless of where the player is.
     */
    @Override public boolean stillValid(Player p) { return true; }

    @Override
    protected Slot addSlot(Slot s) { return super.addSlot(s); }

    /**
     * Immutable row for one listed player, used for sorting, filtering and building heads.
     */
    private static final class Entry {
        final UUID id;
        final String name;
        final boolean online;
        final long lastSeen;
        Entry(UUID id, String name, boolean online, long lastSeen) {
            this.id = id;
            // A null or blank name is replaced by the string of the aap.misc.unknown translation,
            // so search and sorting see that text.
            this.name = (name == null || name.isBlank()) ? Component.translatable("aap.misc.unknown").getString() : name;
            this.online = online;
            this.lastSeen = lastSeen;
        }
    }
}
