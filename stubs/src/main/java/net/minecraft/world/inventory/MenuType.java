// Stand-in for Minecraft's MenuType: the generic chest layouts, by row count.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(1);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(3);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(5);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(6);

    private final int rows;

    private MenuType(int rows) {
        this.rows = rows;
    }

    /** Rows of a generic chest layout (a stand-in helper the client side uses to rebuild the menu). */
    public int rows() {
        return rows;
    }
}
