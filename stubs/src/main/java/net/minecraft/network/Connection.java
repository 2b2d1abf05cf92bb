// Stand-in for Minecraft's Connection: a player's network link; stand-in players are local.
package net.minecraft.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class Connection {
    /**
     * Always gives the loopback address on port 25565, unlike Minecraft's, which gives the peer's
     * real address.
     */
    public SocketAddress getRemoteAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }
}
