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

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.ItemStack;

/**
 * Presence-only {@link BaublesCompat} helper for Trinkets. Only ever loaded by {@link BaublesCompat}
 * after the mod is confirmed present, so this is the sole class referencing the
 * {@code dev.emi.trinkets} API. Never invoked when running the Accessories back-end.
 */
public final class TrinketsReader {

	private TrinketsReader() {}

	/**
	 * Entries sorted by slot key, then by index within a slot; an absent component gives an empty
	 * list.
	 */
	public static List<BaublesCompat.Equipped> read(ServerPlayer player) {
		Optional<TrinketComponent> component = TrinketsApi.getTrinketComponent(player);
		if (component.isEmpty()) return List.of();

		// Sorted in place on a copy, leaving the component's own list untouched.
		List<Tuple<SlotReference, ItemStack>> entries =
				new ArrayList<>(component.get().getAllEquipped());
		entries.sort(Comparator
				.<Tuple<SlotReference, ItemStack>, String>comparing(p -> slotKey(p.getA()))
				.thenComparingInt(p -> p.getA().index()));

		List<BaublesCompat.Equipped> result = new ArrayList<>();
		for (Tuple<SlotReference, ItemStack> pair : entries) {
			ItemStack stack = pair.getB();
			// Null and empty stacks are skipped, matching the non-empty-only contract.
			if (stack == null || stack.isEmpty()) continue;
			SlotType type = pair.getA().inventory().getSlotType();
			result.add(new BaublesCompat.Equipped(type.getTranslation(),
					pair.getA().index() + 1, false, stack.copy()));
		}
		return result;
	}

	private static String slotKey(SlotReference ref) {
		SlotType type = ref.inventory().getSlotType();
		// Group then name, e.g. group "chest" and slot "necklace" give "chest/necklace", so
		// same-named slots in different groups stay apart.
		return type.getGroup() + "/" + type.getName();
	}
}
