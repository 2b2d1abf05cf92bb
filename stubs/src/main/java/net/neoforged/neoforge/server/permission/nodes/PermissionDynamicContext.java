// Stand-in for NeoForge's PermissionDynamicContext: extra context for a permission query (unused here).
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(String name, T value) {
}
