// Stand-in for Open Parties and Claims' server claims manager: which player claimed which chunk of
// which dimension, force-loaded or not, kept per server; each player's counts come from those chunks.
package xaero.pac.common.server.claims;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

public final class ServerClaimsManager implements IServerClaimsManagerAPI {
    private static final Map<MinecraftServer, ServerClaimsManager> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private record Claim(UUID owner, boolean forceload) {
    }

    private record PlayerInfo(UUID getPlayerId, int getClaimCount, int getForceloadCount) implements IServerPlayerClaimInfoAPI {
    }

    private final Map<String, Claim> claims = new LinkedHashMap<>();

    /** The server's claims manager; fails when OPaC is not among the loaded mods. */
    public static ServerClaimsManager of(MinecraftServer server) {
        if (!ModList.get().isLoaded("openpartiesandclaims")) throw new IllegalStateException("Open Parties and Claims is not loaded");
        return BY_SERVER.computeIfAbsent(server, s -> new ServerClaimsManager());
    }

    /** Claims the chunk the player stands in for them; a chunk another player holds is refused. */
    public void claim(ServerPlayer player, boolean forceload) {
        BlockPos pos = player.blockPosition();
        String chunk = player.level().dimension().location() + " " + (pos.getX() >> 4) + " " + (pos.getZ() >> 4);
        Claim held = claims.get(chunk);
        if (held != null && !held.owner().equals(player.getUUID())) {
            throw new IllegalStateException("chunk " + chunk + " is already claimed by another player");
        }
        claims.put(chunk, new Claim(player.getUUID(), forceload));
    }

    @Override
    public Stream<IServerPlayerClaimInfoAPI> getPlayerInfoStream() {
        Map<UUID, int[]> counts = new LinkedHashMap<>();
        for (Claim claim : claims.values()) {
            int[] count = counts.computeIfAbsent(claim.owner(), id -> new int[2]);
            count[0]++;
            if (claim.forceload()) count[1]++;
        }
        return counts.entrySet().stream().map(e -> new PlayerInfo(e.getKey(), e.getValue()[0], e.getValue()[1]));
    }
}
