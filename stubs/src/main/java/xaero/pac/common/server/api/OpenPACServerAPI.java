// Stand-in for Open Parties and Claims' server API. OPaC is not among the stand-in's mods, so the
// mod never reaches it (ClaimsReader checks ModList first); asking anyway fails as it would.
package xaero.pac.common.server.api;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public interface OpenPACServerAPI {
    static OpenPACServerAPI get(MinecraftServer server) {
        throw new IllegalStateException("Open Parties and Claims is not loaded");
    }

    IServerClaimsManagerAPI getServerClaimsManager();
}
