package com.velvinex.aap.util.baubles;

import com.velvinex.aap.util.BaublesCompat;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.api.slot.SlotType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Presence-only {@link BaublesCompat} helper for Accessories. Only ever loaded by
 * {@link BaublesCompat} after the mod is confirmed present, so this is the sole class referencing
 * the {@code io.wispforest.accessories} API.
 */
public final class AccessoriesReader {

	private AccessoriesReader() {}

	/** Main then cosmetic stacks across every slot, in slot-name then index order. */
	public static List<BaublesCompat.Equipped> read(ServerPlayer player) {
		// No capability attached to the player means nothing to show, not an error.
		AccessoriesCapability cap = AccessoriesCapability.get(player);
		if (cap == null) return List.of();

		// TreeMap copy gives a stable slot-name order.
		Map<String, AccessoriesContainer> containers =
				new TreeMap<>(cap.getContainers());

		List<BaublesCompat.Equipped> main = new ArrayList<>();
		List<BaublesCompat.Equipped> cosmetic = new ArrayList<>();
		for (AccessoriesContainer container : containers.values()) {
			Component label = slotName(container);
			// Main and cosmetic entries go to separate lists so that every main stack precedes
			// every cosmetic one.
			collect(container.getAccessories(), label, false, main);
			collect(container.getCosmeticAccessories(), label, true, cosmetic);
		}
		// Reuses the main list as the result: all main slots in name order, then all cosmetic
		// slots in name order.
		main.addAll(cosmetic);
		return main;
	}

	private static Component slotName(AccessoriesContainer container) {
		SlotType type = container.slotType();
		// A container without a slot type falls back to its raw slot name, shown untranslated.
		return type != null ? Component.translatable(type.translation())
				: Component.literal(container.getSlotName());
	}

	private static void collect(Container inv, Component label, boolean cosmetic,
			List<BaublesCompat.Equipped> out) {
		// A missing inventory for either layer is skipped.
		if (inv == null) return;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			if (!stack.isEmpty()) {
				// Index is 1-based for display, so the first slot of a container is 1. The copy
				// detaches the snapshot from the live inventory.
				out.add(new BaublesCompat.Equipped(label, i + 1, cosmetic, stack.copy()));
			}
		}
	}
}
