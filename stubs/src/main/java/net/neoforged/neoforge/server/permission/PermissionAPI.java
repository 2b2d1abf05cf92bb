// Stand-in for NeoForge's PermissionAPI with its default handler: a node resolves to the value a
// permissions mod set for the player (the console's `perm` line), else to the node's default.
// Querying a node nobody registered throws, as NeoForge does.
package net.neoforged.neoforge.server.permission;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PermissionAPI {
    private static final Set<String> registered = new HashSet<>();
    private static final Map<UUID, Map<String, Boolean>> granted = new HashMap<>();

    private PermissionAPI() {
    }

    public static void reset() {
        registered.clear();
        granted.clear();
    }

    public static void registerNodes(List<PermissionNode<?>> nodes) {
        nodes.forEach(n -> registered.add(n.getNodeName()));
    }

    /** What a permissions mod would store: {@code node} is {@code value} for the player {@code id}. */
    public static void set(UUID id, String node, boolean value) {
        granted.computeIfAbsent(id, k -> new HashMap<>()).put(node, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registered.contains(node.getNodeName())) {
            throw new IllegalStateException("Permission node " + node.getNodeName() + " is not registered");
        }
        Boolean set = granted.getOrDefault(player.getUUID(), Map.of()).get(node.getNodeName());
        if (set != null && node.getType().typeToken() == Boolean.class) return (T) set;
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
