/*
 * Defines the two server-to-client payloads that carry name-tag styles, their byte encodings and
 * their registration. A full sync carries every player's style plus the hide-behind-walls flag,
 * and an update carries one player's style or its absence. On receipt, each handler queues its
 * work onto the client's main thread and hands the data to ClientNameTagState. Both payloads share
 * writeStyle and readStyle, so a style is encoded the same way in either.
 */
package com.velvinex.aap.network;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.client.ClientNameTagState;
import com.velvinex.aap.util.NameTagEffect;
import com.velvinex.aap.util.NameTagStyle;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The mod's payloads: name-tag styles and the hide flag, sent from the server to clients. */
public final class AAPNet {

    private AAPNet() {
    }

    /** Every player's style and the hide-behind-walls flag. */
    public record NameTagSyncPayload(Map<UUID, NameTagStyle> styles, boolean hide) implements CustomPacketPayload {
        public static final Type<NameTagSyncPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(AAPMod.MOD_ID, "nametag_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, NameTagSyncPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The order on the wire is hide flag, entry count, then a UUID and a style per
                    // entry; the reader below must consume them in exactly this order.
                    buf.writeBoolean(p.hide());
                    buf.writeVarInt(p.styles().size());
                    p.styles().forEach((id, style) -> {
                        buf.writeUUID(id);
                        writeStyle(buf, style);
                    });
                },
                buf -> {
                    boolean hide = buf.readBoolean();
                    // A count of zero yields an empty map, so the client receives a sync with no
                    // styles.
                    int count = buf.readVarInt();
                    Map<UUID, NameTagStyle> styles = new HashMap<>();
                    for (int i = 0; i < count; i++) {
                        styles.put(buf.readUUID(), readStyle(buf));
                    }
                    return new NameTagSyncPayload(styles, hide);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One player's style, or none when it was cleared. */
    public record NameTagUpdatePayload(UUID id, Optional<NameTagStyle> style) implements CustomPacketPayload {
        public static final Type<NameTagUpdatePayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(AAPMod.MOD_ID, "nametag_update"));
        public static final StreamCodec<RegistryFriendlyByteBuf, NameTagUpdatePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUUID(p.id());
                    // A presence flag comes before the style, so a cleared style adds only one
                    // boolean after the UUID.
                    buf.writeBoolean(p.style().isPresent());
                    p.style().ifPresent(style -> writeStyle(buf, style));
                },
                buf -> new NameTagUpdatePayload(buf.readUUID(),
                        buf.readBoolean() ? Optional.of(readStyle(buf)) : Optional.empty()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the protocol version given to the registrar for these payloads.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(NameTagSyncPayload.TYPE, NameTagSyncPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    ClientNameTagState.applyFullSync(payload.styles());
                    ClientNameTagState.setHideBehindWalls(payload.hide());
                }));
        registrar.playToClient(NameTagUpdatePayload.TYPE, NameTagUpdatePayload.CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientNameTagState.applyUpdate(payload.id(), payload.style().orElse(null))));
    }

    private static void writeStyle(RegistryFriendlyByteBuf buf, NameTagStyle style) {
        // A style without a custom name is sent as an empty string, which readStyle turns back
        // into a null name.
        buf.writeUtf(style.hasCustomName() ? style.name() : "");
        buf.writeInt(style.rgb());
        // The effect travels as its ordinal, so server and client need the same NameTagEffect
        // order; readStyle indexes values() with it.
        buf.writeVarInt(style.effect().ordinal());
    }

    private static NameTagStyle readStyle(RegistryFriendlyByteBuf buf) {
        String name = buf.readUtf();
        int rgb = buf.readInt();
        NameTagEffect effect = NameTagEffect.values()[buf.readVarInt()];
        return new NameTagStyle(name.isEmpty() ? null : name, rgb, effect);
    }
}
