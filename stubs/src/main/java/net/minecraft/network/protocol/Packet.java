// Stand-in for Minecraft's Packet: something the server sends to a client.
package net.minecraft.network.protocol;

/**
 * Declares no methods, unlike Minecraft's Packet, which declares handle.
 */
public interface Packet<T> {
}
