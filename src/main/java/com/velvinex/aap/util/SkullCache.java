package com.velvinex.aap.util;

import com.mojang.authlib.properties.PropertyMap;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Builds player-head {@link ItemStack}s backed by the
 * {@link DataComponents#PROFILE} component so GUIs can show real player skins.
 *
 * <p>Stacks are cached per UUID and returned as copies so callers can mutate
 * them (e.g. attach name/lore) without corrupting the shared entry.
 */
public final class SkullCache {

    /**
     * Entries are never removed on their own; they stay until invalidate() or clear() is called.
     */
    private static final ConcurrentHashMap<UUID, ItemStack> CACHE = new ConcurrentHashMap<>();

    private SkullCache() {
    }

    /**
     * Returns a fresh {@link ItemStack} of {@link Items#PLAYER_HEAD} for the
     * given player, with a {@link DataComponents#PROFILE} attached so the
     * client renders the correct skin. The returned stack is safe to mutate.
     *
     * @param name optional username used for the profile; may be {@code null}
     * @param id   the player's UUID (cached entry key)
     */
    public static ItemStack head(String name, UUID id) {
        // Heads with no UUID are built fresh on every call and are not cached.
        if (id == null) {
            ItemStack plain = new ItemStack(Items.PLAYER_HEAD);
            if (name != null && !name.isBlank()) {
                writeOwner(plain, name, null);
            }
            return plain;
        }
        // The cache key is the UUID only, so the name from the first call is kept for that UUID
        // until invalidate() is called, even if later calls pass another name.
        ItemStack cached = CACHE.computeIfAbsent(id, key -> build(name, key));
        // A copy is returned, so changes made by the caller never reach the cached stack.
        return cached.copy();
    }

    private static ItemStack build(String name, UUID id) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        writeOwner(stack, name, id);
        return stack;
    }

    /**
     * Prefers the name for profile resolution and falls back to the UUID when
     * the name is missing or blank.
     */
    private static void writeOwner(ItemStack stack, String name, UUID id) {
        ResolvableProfile owner;
        if (name != null && !name.isBlank()) {
            owner = new ResolvableProfile(Optional.of(name), Optional.empty(), new PropertyMap());
        } else if (id != null) {
            owner = new ResolvableProfile(Optional.empty(), Optional.of(id), new PropertyMap());
        } else {
            // With neither a name nor a UUID, no profile is set and the head stays a plain player
            // head.
            return;
        }
        stack.set(DataComponents.PROFILE, owner);
    }

    /** Removes a cached entry so the next {@link #head} call rebuilds it. */
    public static void invalidate(UUID id) {
        if (id != null) {
            CACHE.remove(id);
        }
    }

    /** Drops every cached entry. */
    public static void clear() {
        CACHE.clear();
    }
}
