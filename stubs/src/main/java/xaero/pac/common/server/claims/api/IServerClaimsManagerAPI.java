// Stand-in for Open Parties and Claims' IServerClaimsManagerAPI: per-player claim info.
package xaero.pac.common.server.claims.api;

import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

import java.util.stream.Stream;

public interface IServerClaimsManagerAPI {
    Stream<IServerPlayerClaimInfoAPI> getPlayerInfoStream();
}
