// Stand-in for Open Parties and Claims' server API: the server's claims manager, when OPaC is
// loaded (start option --mod openpartiesandclaims); asking without it fails.
package xaero.pac.common.server.api;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.ServerClaimsManager;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public interface OpenPACServerAPI {
    static OpenPACServerAPI get(MinecraftServer server) {
        IServerClaimsManagerAPI claims = ServerClaimsManager.of(server);
        return () -> claims;
    }

    IServerClaimsManagerAPI getServerClaimsManager();
}
