// Stand-in for Minecraft's Entity: position, rotation, motion and the level it is in.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import java.util.UUID;

public abstract class Entity {
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean invisible;
    public boolean hurtMarked;
    public float fallDistance;
    private double[] deltaMovement = new double[3];

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * The eye height here is fixed at 1.62 for every entity, while in the game it comes from the
     * entity's pose and size.
     */
    public double getEyeY() {
        return y + 1.62;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new double[] {dx, dy, dz};
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    /**
     * This gives the UUID string, not the custom name or the entity type's name that the game
     * returns.
     */
    public Component getName() {
        return Component.literal(getScoreboardName());
    }

    public Component getDisplayName() {
        return getName();
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel sl ? sl.getServer() : null;
    }
}
