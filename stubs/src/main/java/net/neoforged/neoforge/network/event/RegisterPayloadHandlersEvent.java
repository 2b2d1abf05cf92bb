// Stand-in for NeoForge's RegisterPayloadHandlersEvent: mods declare their payloads.
package net.neoforged.neoforge.network.event;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.Map;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<ResourceLocation, PayloadRegistrar.Registration<?>> registrations;

    public RegisterPayloadHandlersEvent(Map<ResourceLocation, PayloadRegistrar.Registration<?>> registrations) {
        this.registrations = registrations;
    }

    /**
     * version is ignored here, while NeoForge's registrar keeps it.
     */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registrations);
    }
}
