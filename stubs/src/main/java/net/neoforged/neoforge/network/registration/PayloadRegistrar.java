// Stand-in for NeoForge's PayloadRegistrar: records each payload's codec and client handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class PayloadRegistrar {
    private final Map<ResourceLocation, Registration<?>> registrations;

    public PayloadRegistrar(Map<ResourceLocation, Registration<?>> registrations) {
        this.registrations = registrations;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    /** The client's handling context: work runs at once, on the stand-in's only thread. */
    public static class Context implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // NeoForge instead schedules the task on the main thread and completes the future once
            // it has run; here the future is already complete on return.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
