// Stand-in for Minecraft's Player: profile, inventory, ender chest and the open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.OptionalInt;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        // The dropped entity gets no motion or pickup delay here, unlike the game, which throws
        // the stack away from the player.
        return stack.isEmpty() ? null : new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
