/*
 * Mod entry point that wires the admin panel into the game. The constructor registers items and
 * network payloads on the mod bus, then subscribes this instance and the event listeners on the
 * game bus, adding client hooks only on the client dist. On server start the data paths are set up
 * before the config is reloaded and each manager is initialised, and expired warn punishments are
 * purged last. On stop the logs are flushed, then cached permissions are invalidated and the paths
 * are cleared.
 */
package com.velvinex.aap;

import com.velvinex.aap.client.AAPClient;
import com.velvinex.aap.command.AdminPanelCommand;
import com.velvinex.aap.event.ChatListener;
import com.velvinex.aap.event.JailEnforcer;
import com.velvinex.aap.event.LoginQueue;
import com.velvinex.aap.event.NameTagTabList;
import com.velvinex.aap.event.RecoveryEvents;
import com.velvinex.aap.event.TrapListener;
import com.velvinex.aap.item.AAPItems;
import com.velvinex.aap.network.AAPNet;
import com.velvinex.aap.util.AAPPaths;
import com.velvinex.aap.util.AdminConfig;
import com.velvinex.aap.util.AdminPermissions;
import com.velvinex.aap.util.AuditLog;
import com.velvinex.aap.util.DeathLogManager;
import com.velvinex.aap.util.DropLogManager;
import com.velvinex.aap.util.FreezeManager;
import com.velvinex.aap.util.InventorySnapshotManager;
import com.velvinex.aap.util.JailManager;
import com.velvinex.aap.util.LoginTracker;
import com.velvinex.aap.util.MuteManager;
import com.velvinex.aap.util.NameTagManager;
import com.velvinex.aap.util.NextSpawnManager;
import com.velvinex.aap.util.OfflinePlayerManager;
import com.velvinex.aap.util.PlayerStopManager;
import com.velvinex.aap.util.TrapManager;
import com.velvinex.aap.util.VanishManager;
import com.velvinex.aap.util.WarnManager;
import com.velvinex.aap.util.WarnPolicy;
import com.velvinex.aap.util.WatchManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AAPMod.MOD_ID)
public class AAPMod {

    public static final String MOD_ID = "aap";
    public static final Logger LOGGER = LoggerFactory.getLogger("AAP");

    /**
     * The loader calls this once with the mod's own bus; item and network registration go there,
     * while gameplay listeners go on the global NeoForge bus.
     */
    public AAPMod(IEventBus modBus, ModContainer modContainer) {
        AAPItems.register(modBus);
        modBus.addListener(AAPNet::register);

        // Registering the instance subscribes the @SubscribeEvent methods below, which are
        // instance methods.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(new com.velvinex.aap.event.ChatListener());
        NeoForge.EVENT_BUS.register(new com.velvinex.aap.event.JailEnforcer());
        NeoForge.EVENT_BUS.register(new com.velvinex.aap.event.LoginQueue());
        // Registered as a class rather than an instance, so only its static @SubscribeEvent
        // handlers are subscribed.
        NeoForge.EVENT_BUS.register(com.velvinex.aap.event.NameTagTabList.class);
        NeoForge.EVENT_BUS.register(new com.velvinex.aap.event.RecoveryEvents());
        NeoForge.EVENT_BUS.register(new com.velvinex.aap.event.TrapListener());
        // Client-side name-tag renderer and screen hooks; only set up on the client dist.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            com.velvinex.aap.client.AAPClient.init(modBus);
        }
        // Runs at construction, before any server exists; onServerStarted reloads the config after
        // the server paths are set.
        AdminConfig.init();

        LOGGER.info("AAP (Another Admin Panel) loaded.");
    }

    /** Register the AAP permission nodes once the permissions system is available. */
    @SubscribeEvent
    public void onGatherPermissions(PermissionGatherEvent.Nodes event) {
        AdminPermissions.registerAll(event);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        AdminPanelCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Must come first in this handler: the config reload and manager inits follow it, and
        // onServerStopping clears the paths again.
        AAPPaths.initForServer(event.getServer());
        AdminConfig.reload();
        JailManager.getInstance().init();
        WarnManager.getInstance().init();
        MuteManager.getInstance().init();
        LoginTracker.getInstance().init();
        NextSpawnManager.getInstance().init();
        NameTagManager.getInstance().init();
        // Unlike the other managers, this one is handed the server and the world's root directory.
        OfflinePlayerManager.getInstance().init(event.getServer(), event.getServer().getWorldPath(LevelResource.ROOT));
        InventorySnapshotManager.getInstance().init();
        DropLogManager.getInstance().init();
        DeathLogManager.getInstance().init();
        AuditLog.getInstance().init();
        WatchManager.getInstance().init();
        TrapManager.getInstance().init();
        FreezeManager.getInstance().init();
        PlayerStopManager.getInstance().init();
        VanishManager.getInstance().init();
        com.velvinex.aap.util.FTBTeamsReader.getInstance().reload();
        // Remove any warn-expiry punishments that lapsed while the server was offline.
        WarnPolicy.purgeExpired();
        LOGGER.info("AAP server data initialised.");
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // One try block covers every flush, so an exception in an early flush skips the later ones
        // but is only logged.
        try {
            LoginTracker.getInstance().flush();
            // The login data is flushed before the tracker is shut down.
            LoginTracker.getInstance().shutdown();
            // Flush the drop/audit/watch/trap logs on a graceful stop.
            DropLogManager.getInstance().flush();
            AuditLog.getInstance().flush();
            WatchManager.getInstance().flush();
            com.velvinex.aap.util.TrapManager.getInstance().flush();
        } catch (Exception e) {
            LOGGER.warn("Error flushing AAP data on shutdown", e);
        }
        // Outside the try block, so permission invalidation and path clearing run even when a
        // flush fails.
        AdminPermissions.invalidateAll();
        AAPPaths.clear();
    }

    /**
     * Whether a player has permission to use the admin panel. Mirrors
     * {@link AdminPermissions#canOpen}.
     */
    public static boolean canOpenAdminPanel(ServerPlayer player) {
        // Static entry point for callers that only hold a player; the result is whatever
        // AdminPermissions.canOpen returns.
        return AdminPermissions.canOpen(player);
    }
}
