// Stand-in for the Paper server API: the server's net.minecraft.world.entity.PositionMoveRotation.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
