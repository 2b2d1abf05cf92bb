// Stand-in for Minecraft's CreativeModeTab; the stand-in has no creative screen.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
