package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.mojang.serialization.Dynamic;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.ItemStack;

/**
 * Utilities for (de)serializing a player's items to NBT and for capturing
 * whole inventories (main + ender chest) into a snapshot compound.
 */
public final class ItemSerialization {
    /**
     * Data version of the legacy (1.20.1) item format. Entries stored in that format
     * must be upgraded from this data version to the current one before
     * {@link ItemStack#parseOptional} can read them.
     */
    private static final int LEGACY_DATA_VERSION = 3465;

    /**
     * Static helpers only; never instantiated.
     */
    private ItemSerialization() {
    }

    /**
     * Whether a stored item entry uses the legacy format and needs upgrading. The modern
     * format carries a lowercase {@code count} field; the legacy format carries
     * {@code Count} and/or a flat {@code tag} compound instead. A non-empty entry missing
     * {@code count} but carrying {@code Count} or {@code tag} is therefore legacy.
     * Empty compounds are treated as modern (nothing to fix).
     */
    private static boolean isLegacyItemTag(CompoundTag tag) {
        // {id, Count:1b} is legacy, {id, count:1} is modern, {} is not legacy. An entry carrying
        // none of count, Count or tag also counts as modern.
        return tag != null && !tag.isEmpty() && !tag.contains("count")
                && (tag.contains("Count") || tag.contains("tag"));
    }

    /**
     * Upgrade a single legacy item entry to the current data version so it parses cleanly.
     * Returns {@code null} when the entry cannot be fixed up.
     */
    private static CompoundTag upgradeLegacyItemTag(CompoundTag tag) {
        try {
            Dynamic<Tag> fixed = DataFixers.getDataFixer().update(
                    References.ITEM_STACK,
                    new Dynamic<Tag>(NbtOps.INSTANCE, tag),
                    LEGACY_DATA_VERSION,
                    SharedConstants.getCurrentVersion().getDataVersion().getVersion());
            // Any fixer result that is not a compound is treated as unfixable.
            return fixed.getValue() instanceof CompoundTag out ? out : null;
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Could not upgrade legacy (1.20.1) AAP item data; dropping the entry", e);
            return null;
        }
    }

    /**
     * Parse a stored item entry back to an {@link ItemStack}, transparently upgrading entries
     * written in the legacy 1.20.1 format. Empty when the entry is absent, air, or cannot be
     * upgraded.
     */
    private static ItemStack parseStored(HolderLookup.Provider provider, CompoundTag tag) {
        CompoundTag effective = tag;
        if (isLegacyItemTag(tag)) {
            effective = upgradeLegacyItemTag(tag);
            if (effective == null) {
                return ItemStack.EMPTY;
            }
        }
        return ItemStack.parseOptional(provider, effective);
    }

    /**
     * Captures a player's inventory as a single CompoundTag containing:
     * "Inventory" -> ListTag (from Inventory#save)
     * "EnderItems" -> ListTag (from the player's ender chest) when includeEnder is true
     */
    public static CompoundTag captureInventory(ServerPlayer player, boolean includeEnder) {
        CompoundTag root = new CompoundTag();

        // Main inventory (main slots + hotbar + armor + offhand as produced by Inventory#save)
        root.put("Inventory", player.getInventory().save(new ListTag()));

        if (includeEnder) {
            // Written only when includeEnder is set; replaceInventory and listItems both cope with
            // the key being absent.
            root.put("EnderItems", player.getEnderChestInventory().createTag(player.registryAccess()));
        }

        return root;
    }

    /**
     * Gives every item stored in the snapshot (both inventory and ender chest sections) to the
     * player's inventory. Overflow is dropped at the player's feet. Returns how many entries
     * were processed.
     */
    public static int giveBackAll(ServerPlayer player, CompoundTag stored) {
        // Counts non-empty stacks handed out, including any that were dropped because the
        // inventory was full.
        int count = 0;
        for (ItemStack stack : listItems(player.registryAccess(), stored)) {
            giveOrDrop(player, stack);
            count++;
        }
        return count;
    }

    /**
     * Replace the player's actual inventory and ender chest with the saved snapshot.
     * Unlike {@link #giveBackAll} (which only adds items), this overwrites the player's
     * live slots so a restore rolls their inventory back to the snapshot. The main
     * inventory is always cleared; an ender chest section missing from the snapshot is
     * skipped, so an inventory-only snapshot never touches the ender chest. The menu is
     * re-synced so the client sees the restored inventory.
     */
    public static void replaceInventory(ServerPlayer player, CompoundTag stored) {
        // Clearing first means slots with no entry in the snapshot end up empty instead of keeping
        // live items. With no Inventory list at all, the main inventory is left empty.
        player.getInventory().clearContent();
        if (stored.contains("Inventory", Tag.TAG_LIST)) {
            player.getInventory().load(migrateList(stored.getList("Inventory", Tag.TAG_COMPOUND)));
        }
        if (stored.contains("EnderItems", Tag.TAG_LIST)) {
            player.getEnderChestInventory().fromTag(
                    migrateList(stored.getList("EnderItems", Tag.TAG_COMPOUND)), player.registryAccess());
        }
        // Without this the client keeps showing the old slots until something else syncs them.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Upgrade legacy (1.20.1-format) item entries within a saved list tag so the vanilla
     * load ({@code Inventory#load} / {@code fromTag}) can parse it. Modern entries are kept
     * unchanged; entries that cannot be upgraded are dropped.
     */
    private static ListTag migrateList(ListTag list) {
        // A first pass that finds no legacy entry returns the original list, with no copy made.
        boolean needsWork = false;
        for (int i = 0; i < list.size(); i++) {
            if (isLegacyItemTag(list.getCompound(i))) {
                needsWork = true;
                break;
            }
        }
        if (!needsWork) {
            return list;
        }
        ListTag out = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!isLegacyItemTag(entry)) {
                out.add(entry);
                continue;
            }
            // An entry that cannot be upgraded is left out, so that item is lost from the restore.
            CompoundTag fixed = upgradeLegacyItemTag(entry);
            if (fixed != null) {
                // Preserve the slot byte so Inventory#load places the item correctly.
                if (entry.contains("Slot") && !fixed.contains("Slot")) {
                    fixed.putByte("Slot", entry.getByte("Slot"));
                }
                out.add(fixed);
            }
        }
        return out;
    }

    /**
     * Extract the individual ItemStacks stored in a snapshot (inventory + ender chest).
     */
    public static List<ItemStack> listItems(HolderLookup.Provider provider, CompoundTag stored) {
        List<ItemStack> out = new ArrayList<>();
        // getList yields an empty list for a missing key, so inventory-only snapshots need no
        // special case.
        collect(out, stored.getList("Inventory", Tag.TAG_COMPOUND), provider);
        collect(out, stored.getList("EnderItems", Tag.TAG_COMPOUND), provider);
        return out;
    }

    private static void collect(List<ItemStack> out, ListTag list, HolderLookup.Provider provider) {
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = parseStored(provider, list.getCompound(i));
            if (!stack.isEmpty()) {
                out.add(stack);
            }
        }
    }

    /** Save a single item to its NBT form. */
    public static CompoundTag saveStack(HolderLookup.Provider provider, ItemStack stack) {
        // loadStack reads this back through parseStored, which also accepts legacy-format entries.
        return (CompoundTag) stack.saveOptional(provider);
    }

    /** Load an item previously written with {@link #saveStack}. */
    public static ItemStack loadStack(HolderLookup.Provider provider, CompoundTag tag) {
        return parseStored(provider, tag);
    }

    /** Adds a stack to the player; drops any overflow. No-op for empty stacks. */
    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Inventory#add shrinks the stack it is given, so working on a copy leaves the caller's
        // stack intact, and the copy then holds any remainder.
        ItemStack copy = stack.copy();
        boolean added = player.getInventory().add(copy);
        // A false return, or a partly placed stack, leaves items in the copy; those are dropped.
        if (!added || !copy.isEmpty()) {
            player.drop(copy, false);
        }
        player.inventoryMenu.broadcastChanges();
    }

    // NBT file helpers

    public static void writeNbt(java.nio.file.Path path, CompoundTag tag) {
        try {
            // Errors are logged, not thrown, so callers must check for the file afterwards.
            Files.createDirectories(path.getParent());
            try (OutputStream os = Files.newOutputStream(path)) {
                NbtIo.writeCompressed(tag, os);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to write NBT to {}", path, e);
        }
    }

    public static CompoundTag readNbt(java.nio.file.Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            // No size limit is applied when reading.
            return NbtIo.readCompressed(is, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read NBT from {}", path, e);
            return null;
        }
    }

    /**
     * Reads a player's ender chest contents straight from the world's offline
     * {@code playerdata/<uuid>.dat} file, for a player who is not online (so
     * {@code player.getEnderChestInventory()} is unavailable). Returns the stored
     * non-empty stacks, or an empty list when the file is missing or carries no
     * "EnderItems" tag.
     */
    public static List<ItemStack> readOfflineEnderChest(HolderLookup.Provider provider,
            java.nio.file.Path worldRoot, UUID id) {
        List<ItemStack> out = new ArrayList<>();
        if (provider == null || worldRoot == null || id == null) {
            return out;
        }
        java.nio.file.Path dat = worldRoot.resolve("playerdata").resolve(id + ".dat");
        if (!Files.isRegularFile(dat)) {
            return out;
        }
        CompoundTag root = readNbt(dat);
        if (root == null || !root.contains("EnderItems", Tag.TAG_LIST)) {
            return out;
        }
        ListTag list = root.getList("EnderItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Offline player data also goes through the legacy upgrade, like snapshot entries.
            ItemStack stack = parseStored(provider, list.getCompound(i));
            if (!stack.isEmpty()) {
                out.add(stack);
            }
        }
        return out;
    }
}
