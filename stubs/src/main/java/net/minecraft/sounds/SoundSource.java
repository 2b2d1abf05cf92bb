// Stand-in for Minecraft's SoundSource: sound categories.
package net.minecraft.sounds;

/**
 * This stub has only two sound categories; the game has more.
 */
public enum SoundSource { MASTER, PLAYERS }
