/*
 * Interface of queries over cells: a size, a long per cell and layer, a long per box, a position
 * per long, and ACROSS = -2.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

public interface CellSpace {

    public static final long ACROSS = -2L;

    int size();

    long room(int cellX, int layer, int cellZ);

    long tileHolding(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);

    Vec3i origin(long cell);
}
