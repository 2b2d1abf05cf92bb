// Stand-in for Open Parties and Claims' IServerPlayerClaimInfoAPI: one player's claim counts.
package xaero.pac.common.server.claims.player.api;

import java.util.UUID;

public interface IServerPlayerClaimInfoAPI {
    UUID getPlayerId();

    int getClaimCount();

    int getForceloadCount();
}
