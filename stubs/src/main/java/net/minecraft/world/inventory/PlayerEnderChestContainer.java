// Stand-in for Minecraft's PlayerEnderChestContainer: a player's 27-slot ender chest, saved as
// a list of {Slot, item} compounds.
package net.minecraft.world.inventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }

    public ListTag createTag(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag tag = (CompoundTag) stack.saveOptional(provider);
            tag.putByte("Slot", (byte) i);
            list.add(tag);
        }
        return list;
    }

    public void fromTag(ListTag list, HolderLookup.Provider provider) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            if (slot < getContainerSize()) setItem(slot, ItemStack.parseOptional(provider, tag));
        }
    }
}
