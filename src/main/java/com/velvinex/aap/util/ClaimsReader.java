package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.util.claims.OpacClaims;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/**
 * Cross-mod land-claim reader. Prefers Open Parties and Claims (OPaC) when it is loaded and a
 * server is available; otherwise reads FTB Chunks.
 *
 * <p>OPaC claims are per player, so claims and force-loads are summed across the given team
 * members. Any OPaC failure is logged once and degrades to zeros.
 */
public final class ClaimsReader {

	private static final boolean OPAC =
			ModList.get().isLoaded("openpartiesandclaims");

	private static volatile boolean failureLogged = false;

	private ClaimsReader() {}

	/**
	 * Claim/force-load stats for a team. {@code members} are the team's members, so OPaC can
	 * filter to the team by player.
	 */
	public static FTBChunksReader.ClaimStats forTeam(UUID teamId,
			List<UUID> members) {
		MinecraftServer server = AAPPaths.server();
		// Without a running server OPaC cannot be queried, so FTB Chunks is read even when OPaC is
		// loaded.
		if (OPAC && server != null) {
			try {
				return OpacClaims.sum(server, members);
			} catch (Throwable t) {
				if (!failureLogged) {
					failureLogged = true;
					AAPMod.LOGGER.warn("AAP could not read Open Parties and Claims data", t);
				}
				// A failed OPaC read yields zeros rather than FTB Chunks data, so one team's stats
				// never mix sources.
				return new FTBChunksReader.ClaimStats(0, 0);
			}
		}
		return FTBChunksReader.getInstance().getClaimStats(teamId);
	}
}
