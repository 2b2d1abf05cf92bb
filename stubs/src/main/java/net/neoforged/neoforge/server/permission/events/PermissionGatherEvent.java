// Stand-in for NeoForge's PermissionGatherEvent.Nodes: mods hand in their permission nodes.
package net.neoforged.neoforge.server.permission.events;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... added) {
            // Duplicates are kept here; NeoForge rejects a node added twice.
            nodes.addAll(Arrays.asList(added));
        }

        public List<PermissionNode<?>> getNodes() {
            return nodes;
        }
    }
}
