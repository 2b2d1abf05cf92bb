// Stand-in for Minecraft's ResolvableProfile component: the owner of a player head.
package net.minecraft.world.item.component;

import com.mojang.authlib.properties.PropertyMap;

import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, PropertyMap properties) {
}
