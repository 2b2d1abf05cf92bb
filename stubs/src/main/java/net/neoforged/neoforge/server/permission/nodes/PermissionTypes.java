// Stand-in for NeoForge's PermissionTypes.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    /**
     * NeoForge also has INTEGER, STRING and COMPONENT.
     */
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");

    private PermissionTypes() {
    }
}
