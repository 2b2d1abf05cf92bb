// Stand-in for NeoForge's ServerTickEvent: posted around each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

import java.util.function.BooleanSupplier;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    /**
     * haveTime is dropped, so NeoForge's hasTime() is absent.
     */
    protected ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) {
            super(haveTime, server);
        }
    }
}
