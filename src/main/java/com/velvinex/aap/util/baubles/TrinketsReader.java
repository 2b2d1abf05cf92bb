package com.velvinex.aap.util.baubles;

import com.velvinex.aap.util.BaublesCompat;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.SlotType;
import dev.emi.trinkets.api.TrinketComponent;
import dev.emi.trinkets.api.TrinketsApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3545;

/**
 * Presence-only {@link BaublesCompat} helper for Trinkets. Only ever loaded by {@link BaublesCompat}
 * after the mod is confirmed present, so this is the sole class referencing the
 * {@code dev.emi.trinkets} API. Never invoked when running the Accessories back-end.
 */
public final class TrinketsReader {

	private TrinketsReader() {}

	public static List<BaublesCompat.Equipped> read(class_3222 player) {
		Optional<TrinketComponent> marker = TrinketsApi.getTrinketComponent(player);
		if (marker.isEmpty()) return List.of();

		List<class_3545<SlotReference, class_1799>> entries =
				new ArrayList<>(marker.get().getAllEquipped());
		entries.sort(Comparator
				.<class_3545<SlotReference, class_1799>, String>comparing(p -> slotKey(p.method_15442()))
				.thenComparingInt(p -> p.method_15442().index()));

		List<BaublesCompat.Equipped> result = new ArrayList<>();
		for (class_3545<SlotReference, class_1799> pair : entries) {
			class_1799 stack = pair.method_15441();
			if (stack == null || stack.method_7960()) continue;
			SlotType type = pair.method_15442().inventory().getSlotType();
			result.add(new BaublesCompat.Equipped(type.getTranslation(),
					pair.method_15442().index() + 1, false, stack.method_7972()));
		}
		return result;
	}

	private static String slotKey(SlotReference ref) {
		SlotType type = ref.inventory().getSlotType();
		return type.getGroup() + "/" + type.getName();
	}
}
