// Stand-in for Minecraft's ServerPlayerGameMode: the player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    GameType gameType = GameType.SURVIVAL;

    /** Sets the mode read from saved player data, without the change event. */
    public void restore(GameType mode) {
        gameType = mode;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }
}
