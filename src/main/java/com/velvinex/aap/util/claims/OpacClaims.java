package com.velvinex.aap.util.claims;

import com.velvinex.aap.util.FTBChunksReader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

/**
 * Reads Open Parties and Claims data. Isolated so no OPaC class reference appears in code paths that
 * run when OPaC is absent — {@link com.velvinex.aap.util.ClaimsReader} only loads this after the
 * {@code openpartiesandclaims} presence check.
 */
public final class OpacClaims {

	private OpacClaims() {}

	/**
	 * Sum claim/force-load counts over the given players by filtering OPaC's per-player claim-info
	 * stream. Zeros when no players are given.
	 */
	public static FTBChunksReader.ClaimStats sum(MinecraftServer server, List<UUID> players) {
		// Fetched before the empty check, so an unavailable OPaC API fails here even for an empty
		// member list.
		IServerClaimsManagerAPI mgr = OpenPACServerAPI.get(server).getServerClaimsManager();
		if (players == null || players.isEmpty()) return new FTBChunksReader.ClaimStats(0, 0);
		// A set gives constant-time lookups and collapses duplicate member IDs, so no player is
		// counted twice.
		Set<UUID> wanted = new HashSet<>(players);
		int claimed = 0, forceloaded = 0;
		// The method-reference cast lets the stream be walked with for-each; players not in the
		// set contribute nothing.
		for (IServerPlayerClaimInfoAPI info : (Iterable<? extends IServerPlayerClaimInfoAPI>) mgr.getPlayerInfoStream()::iterator) {
			if (wanted.contains(info.getPlayerId())) {
				claimed += info.getClaimCount();
				forceloaded += info.getForceloadCount();
			}
		}
		return new FTBChunksReader.ClaimStats(claimed, forceloaded);
	}
}
