// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried (cursor) stack and the
// default pickup click (take, place, merge, swap; right click halves or places one).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * Here this does nothing, while the game's menu sends changed slots to the client.
     */
    public void broadcastChanges() {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(int slotId, int button, ClickType type, Player player) {
        // In this stub only a plain pickup click on a slot does anything; the game also handles
        // the other click types and a click outside the window, which drops the carried stack.
        if (type != ClickType.PICKUP || slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (here.isEmpty()) return;
            int take = button == 1 ? (here.getCount() + 1) / 2 : here.getCount();
            carried = here.split(take);
            slot.set(here.isEmpty() ? ItemStack.EMPTY : here);
        } else if (here.isEmpty()) {
            slot.set(carried.split(button == 1 ? 1 : carried.getCount()));
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            int moved = Math.min(button == 1 ? 1 : carried.getCount(), slot.getMaxStackSize(here) - here.getCount());
            here.grow(Math.max(0, moved));
            carried.shrink(Math.max(0, moved));
            slot.set(here);
        } else {
            slot.set(carried);
            carried = here;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /** Called when the menu closes: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().placeItemBackInInventory(carried);
        carried = ItemStack.EMPTY;
    }
}
