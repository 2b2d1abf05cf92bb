/*
 * Routes game events to the mod's logging and moderation singletons. Item tosses go to the drop
 * log. Deaths go to the death log and an inventory snapshot. Gamemode changes and player commands
 * go to the watch manager, and logins and logouts trigger snapshots plus join handling for vanish,
 * freeze and stop. Each handler checks its AdminConfig flag when the event fires and catches every
 * Throwable, so a failure is logged instead of escaping into event dispatch. The post-tick handler
 * runs per-tick manager work and counts ticks in an instance field to trigger a prune-and-flush
 * pass.
 */
package com.velvinex.aap.event;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.util.AAPPaths;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.DeathLogManager;
import com.velvinex.aap.util.DropLogManager;
import com.velvinex.aap.util.FreezeManager;
import com.velvinex.aap.util.InventorySnapshotManager;
import com.velvinex.aap.util.PlayerStopManager;
import com.velvinex.aap.util.VanishManager;
import com.velvinex.aap.util.WatchManager;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Recovery listener — wires item-drop logging, death audit,
 * gamemode tracking, command watch, vanish/freeze/stop handling on join,
 * and the periodic inventory-snapshot tick.
 */
public class RecoveryEvents {
    /**
     * Number of post-ticks between prune passes; onServerTick compares pruneCounter against it.
     */
    private static final int PRUNE_INTERVAL_TICKS = 6000;
    /**
     * Ticks since the last prune pass, held per listener instance and reset to zero each time a
     * pass runs.
     */
    private int pruneCounter = 0;

    // --- Drop logging ----------------------------------------------

    @SubscribeEvent
    public void onItemToss(ItemTossEvent event) {
        try {
            // The flag is read on every toss rather than cached here.
            if (!AdminConfig.get().dropLogEnabled) return;
            Player player = event.getPlayer();
            // Only server-side players are logged; anything else is skipped.
            if (!(player instanceof ServerPlayer sp)) return;
            // The tossed entity carries the stack being dropped, so without it there is nothing to
            // record.
            if (event.getEntity() == null) return;
            ItemStack stack = event.getEntity().getItem();
            // Empty stacks are skipped so the drop log never gets zero-item entries.
            if (stack == null || stack.isEmpty()) return;
            DropLogManager.getInstance().recordDrop(sp, stack);
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onItemToss failed", t);
        }
    }

    // --- Death audit + final inventory capture ---------------------

    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        try {
            // LivingDeathEvent fires for every living entity; only server-side players continue.
            if (!(e.getEntity() instanceof ServerPlayer sp)) {
                return;
            }
            // The death log and the death snapshot have separate flags, so either can run without
            // the other.
            if (AdminConfig.get().deathLogEnabled) {
                // The cause is the damage source's message id; a source whose id is "fall" is
                // recorded as "fall".
                DeathLogManager.getInstance().recordDeath(sp, describeCause(e.getSource()));
            }
            // Capture the player's gear at death time.
            if (AdminConfig.get().invSnapshotEnabled) {
                InventorySnapshotManager.getInstance().snapshotNow(sp, "death");
            }
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onDeath failed", t);
        }
    }

    /**
     * Turns a damage source into a log label, falling back to "unknown" for a null source, a null
     * or empty id, or any exception thrown while reading the id.
     */
    private static String describeCause(DamageSource src) {
        if (src == null) return "unknown";
        try {
            String id = src.getMsgId();
            return id != null && !id.isEmpty() ? id : "unknown";
        } catch (Throwable ignored) { return "unknown"; }
    }

    // --- GameMode ---------------------------------------------------

    @SubscribeEvent
    public void onGameMode(PlayerEvent.PlayerChangeGameModeEvent e) {
        try {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            // from is the mode before the change and to is the requested one.
            GameType from = e.getCurrentGameMode();
            GameType to   = e.getNewGameMode();
            // The watch manager hears about every gamemode change, whatever the config flags are.
            WatchManager.getInstance().onGameModeChange(sp, from, to);
            // Snapshot the inventory on entry into creative.
            if (to == GameType.CREATIVE
                    && AdminConfig.get().invSnapshotEnabled) {
                InventorySnapshotManager.getInstance().snapshotNow(sp, "gamemode");
            }
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onGameMode failed", t);
        }
    }

    // --- Command logging ------------------------------------------

    @SubscribeEvent
    public void onCommand(CommandEvent e) {
        try {
            // CommandSourceStack#getPlayer returns null for
            // non-player sources; those are skipped.
            CommandSourceStack src = e.getParseResults().getContext().getSource();
            ServerPlayer actor = src.getPlayer();
            if (actor == null) return;
            // The raw input string may or may not start with a slash; isMutatingPanelCommand
            // strips one if present.
            String input = e.getParseResults().getReader().getString();
            if (input == null || input.isEmpty()) return;
            // Every player command goes to the watch manager; only the subset below also reaches
            // the audit log.
            WatchManager.getInstance().onCommand(actor, input);
            // Mirror mutating panel commands to the audit log.
            if (AdminConfig.get().auditLogEnabled && isMutatingPanelCommand(input)) {
                // Recorded under category "CMD", with the two target fields left null and the raw
                // input as the detail.
                AuditLog.getInstance().record(actor, "CMD", null, null, input);
            }
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onCommand failed", t);
        }
    }

    /**
     * Audit-log only THESE AAP subcommands — side-effecting moderation
     * actions an admin would want recorded. All other subcommands are
     * skipped.
     */
    private static boolean isMutatingPanelCommand(String input) {
        // Example: " /AAP  Ban x" trims to "AAP  Ban x", lowercases to "aap  ban x" and splits on
        // whitespace runs into ["aap", "ban", "x"], so root is "aap", sub is "ban", and the result
        // is true.
        String trimmed = input.trim();
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1).trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        String[] parts = lower.split("\\s+");
        // A bare "/aap" gives a single part and never counts as mutating.
        if (parts.length < 2) return false;
        String root = parts[0];
        // Both root aliases are accepted; any other root returns false.
        if (!root.equals("aap") && !root.equals("adminpanel")) return false;
        String sub = parts[1];
        switch (sub) {
            case "jail", "unjail", "ban", "kick", "mute", "unmute",
                 "warn", "warnoffline", "delwarn", "clearwarns",
                 "announce", "setnextspawn", "clearnextspawn",
                 "setjail", "jailradius", "givebaton", "nametag",
                 "nametaghide", "vanish", "freeze", "unfreeze",
                 "restoreinv" -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // --- Server tick (manager ticks + periodic prune) -------------

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        try {
            MinecraftServer server = event.getServer();
            // Falls back to AAPPaths.server() when the event carries no server, and skips the tick
            // if neither has one.
            if (server == null) server = AAPPaths.server();
            if (server == null) return;
            // These manager ticks run on every post-tick, before the prune check.
            InventorySnapshotManager.getInstance().tick(server);
            FreezeManager.getInstance().tick(server);
            PlayerStopManager.getInstance().tick(server);
            DropLogManager.getInstance().tick();
            // Prune and flush only every PRUNE_INTERVAL_TICKS ticks
            // (about five minutes).
            if (++pruneCounter >= PRUNE_INTERVAL_TICKS) {
                pruneCounter = 0;
                runPrune();
            }
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onServerTick failed", t);
        }
    }

    /**
     * Each prune or flush has its own try block, so one failure does not skip the rest. Snapshot
     * and death-log pruning run first, then the drop-log, audit and watch flushes.
     */
    private void runPrune() {
        try { InventorySnapshotManager.getInstance().pruneAll(); }
        catch (Throwable t) { AAPMod.LOGGER.error("AAP snapshot prune failed", t); }
        try { DeathLogManager.getInstance().pruneAll(); }
        catch (Throwable t) { AAPMod.LOGGER.error("AAP death-log prune failed", t); }
        try { DropLogManager.getInstance().flush(); }
        catch (Throwable t) { AAPMod.LOGGER.error("AAP drop-log flush failed", t); }
        try { AuditLog.getInstance().flush(); }
        catch (Throwable t) { AAPMod.LOGGER.error("AAP audit flush failed", t); }
        try { WatchManager.getInstance().flush(); }
        catch (Throwable t) { AAPMod.LOGGER.error("AAP watch flush failed", t); }
    }

    // --- Login: snapshot + vanish/freeze/stop re-apply -------------

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        try {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            // The join snapshot is taken before the join hooks below run.
            if (AdminConfig.get().invSnapshotEnabled) {
                InventorySnapshotManager.getInstance().snapshotNow(sp, "join");
            }
            // The vanish, freeze and stop managers are told of every join, even when snapshots are
            // disabled.
            VanishManager.getInstance().onPlayerJoin(sp);
            FreezeManager.getInstance().onPlayerJoin(sp);
            PlayerStopManager.getInstance().onPlayerJoin(sp);
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onLogin failed", t);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        try {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            if (AdminConfig.get().invSnapshotEnabled) {
                // A logout snapshot is tagged "logout", matching the "join", "death" and
                // "gamemode" tags used elsewhere.
                InventorySnapshotManager.getInstance().snapshotNow(sp, "logout");
            }
        } catch (Throwable t) {
            AAPMod.LOGGER.error("AAP RecoveryEvents.onLogout failed", t);
        }
    }
}
