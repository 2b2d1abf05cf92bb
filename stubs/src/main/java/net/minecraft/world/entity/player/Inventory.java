// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armour and the offhand,
// saved as {Slot, item} compounds (armour 100-103, offhand 150).
package net.minecraft.world.entity.player;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory implements Container {
    public final Player player;
    public int selected;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** As in the game: a player's inventory is only in reach of a player within 8 blocks of them. */
    @Override
    public boolean stillValid(Player user) {
        return user.level() == player.level() && user.distanceToSqr(player.getX(), player.getY(), player.getZ()) <= 64;
    }

    public ItemStack getSelected() {
        return getItem(selected);
    }

    /** Moves as much of {@code stack} as fits into the main slots; true when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // This stub merges in slot order 0-35 only; the game tries the selected slot and the
        // offhand first.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack here = slots[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (slots[i].isEmpty()) {
                slots[i] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
            }
        }
        return stack.isEmpty();
    }

    /** Puts a stack back into the inventory, dropping what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].isEmpty()) continue;
            CompoundTag tag = (CompoundTag) slots[i].saveOptional(RegistryAccess.EMPTY);
            tag.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            int index = slot < 36 ? slot : slot >= 100 && slot < 104 ? slot - 100 + 36 : slot == 150 ? 40 : -1;
            if (index >= 0) slots[index] = ItemStack.parseOptional(RegistryAccess.EMPTY, tag);
        }
    }
}
