package com.velvinex.aap.util.baubles;

import com.velvinex.aap.util.BaublesCompat;

import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.api.slot.SlotType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Presence-only {@link BaublesCompat} helper for Accessories. Only ever loaded by
 * {@link BaublesCompat} after the mod is confirmed present, so this is the sole class referencing
 * the {@code io.wispforest.accessories} API.
 */
public final class AccessoriesReader {

	private AccessoriesReader() {}

	/** Main then cosmetic stacks across every slot, in slot-name then index order. */
	public static List<BaublesCompat.Equipped> read(class_3222 player) {
		AccessoriesCapability cap = AccessoriesCapability.get(player);
		if (cap == null) return List.of();

		// TreeMap copy gives a stable slot-name order.
		Map<String, AccessoriesContainer> containers =
				new TreeMap<>(cap.getContainers());

		List<BaublesCompat.Equipped> main = new ArrayList<>();
		List<BaublesCompat.Equipped> cosmetic = new ArrayList<>();
		for (AccessoriesContainer container : containers.values()) {
			class_2561 label = slotName(container);
			collect(container.getAccessories(), label, false, main);
			collect(container.getCosmeticAccessories(), label, true, cosmetic);
		}
		main.addAll(cosmetic);
		return main;
	}

	private static class_2561 slotName(AccessoriesContainer container) {
		SlotType type = container.slotType();
		return type != null ? class_2561.method_43471(type.translation())
				: class_2561.method_43470(container.getSlotName());
	}

	private static void collect(class_1263 inv, class_2561 label, boolean cosmetic,
			List<BaublesCompat.Equipped> out) {
		if (inv == null) return;
		for (int i = 0; i < inv.method_5439(); i++) {
			class_1799 stack = inv.method_5438(i);
			if (!stack.method_7960()) {
				out.add(new BaublesCompat.Equipped(label, i + 1, cosmetic, stack.method_7972()));
			}
		}
	}
}
