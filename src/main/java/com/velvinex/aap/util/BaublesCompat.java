package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.util.baubles.AccessoriesReader;
import com.velvinex.aap.util.baubles.TrinketsReader;

import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Read-only bridge to the accessory-slot inventories ("baubles") of Accessories or Trinkets.
 *
 * <p>The two back-ends are kept behind type-pure wrappers ({@link AccessoriesReader},
 * {@link TrinketsReader}), and only the one whose mod is present is ever class-loaded. Accessories is
 * preferred when both are loaded. Nothing is ever written.
 */
public final class BaublesCompat {

	/**
	 * One live accessory-slot stack. {@code cosmetic} matters only to Accessories
	 * (cosmetic layers); the Trinkets wrapper always sets it {@code false}.
	 */
	public record Equipped(Component slotName, int index, boolean cosmetic, ItemStack stack) {}

	/**
	 * Both presence flags are read once at class initialisation, so a back-end loaded later is
	 * never seen.
	 */
	private static final boolean ACCESSORIES = FabricLoader.getInstance().isModLoaded("accessories");
	private static final boolean TRINKETS = FabricLoader.getInstance().isModLoaded("trinkets");

	/**
	 * Keeps a failing back-end from logging a warning on every read; only the first failure gets a
	 * stack trace.
	 */
	private static volatile boolean failureLogged = false;

	private BaublesCompat() {}

	/** True when an accessory back-end (Accessories or Trinkets) is present. */
	public static boolean isAvailable() { return ACCESSORIES || TRINKETS; }

	/**
	 * Snapshot the player's currently equipped accessory stacks (non-empty only), main then
	 * cosmetic. Copies of the stacks. An empty list when the player is null, no back-end is present,
	 * the player has nothing equipped, or the read fails.
	 */
	public static List<Equipped> readEquipped(ServerPlayer player) {
		if (player == null || !isAvailable()) return Collections.emptyList();
		try {
			// Accessories wins when both are present, and only the reader class picked here is
			// ever resolved.
			return ACCESSORIES ? AccessoriesReader.read(player) : TrinketsReader.read(player);
		} catch (Throwable t) {
			if (!failureLogged) {
				failureLogged = true;
				AAPMod.LOGGER.warn("AAP could not read accessory slots; the baubles view will be empty", t);
			}
			return Collections.emptyList();
		}
	}
}
